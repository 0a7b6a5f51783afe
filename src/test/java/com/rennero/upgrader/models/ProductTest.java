/*
 * Checks Product's name lookup and the URL at which a product reports its installed version.
 */
package com.rennero.upgrader.models;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProductTest {

	@Test
	public void fromNameIgnoresCase() {
		assertEquals(Product.SMARTREPORT, Product.fromName("SmartReport"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void fromNameRejectsAnUnknownProduct() {
		Product.fromName("unknown");
	}

	@Test
	public void versionUrl() {
		// For TFA, /tfa/api/version is appended to the server's base URL.
		assertEquals("http://localhost:8080/tfa/api/version", Product.TFA.versionUrl("http://localhost:8080"));
	}
}
