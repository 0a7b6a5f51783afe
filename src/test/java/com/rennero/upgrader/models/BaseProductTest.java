/*
 * Checks how a base product is discovered from the config file under catalina.base, and how its
 * connection settings and SAM-format version are derived. It also checks when SAM's compatible
 * version means the base product must be updated first. Each test writes its config through
 * Installs into a fresh temporary folder.
 */
package com.rennero.upgrader.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rennero.upgrader.Installs;

import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseProductTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void discoversTheBaseProductNamedInItsConfig() throws Exception {
		// Matching of PRODUCT_NAME ignores case, so both RPOS6 and rpos7 resolve.
		Installs.rpos(folder.getRoot().toPath(), "RPOS6");
		assertEquals(BaseProduct.RPOS6, BaseProduct.discover());
		// The second call returns RPOS7 after the rewrite, so discovery reads the file each time.
		Installs.rpos(folder.getRoot().toPath(), "rpos7");
		assertEquals(BaseProduct.RPOS7, BaseProduct.discover());
	}

	@Test
	public void discoversHQFromItsPropertiesFile() throws Exception {
		// HQ's config has no section header and is still found.
		Installs.hq(folder.getRoot().toPath());
		assertEquals(BaseProduct.HQ, BaseProduct.discover());
	}

	@Test(expected = RuntimeException.class)
	public void discoveryFailsWithoutConfig() {
		// catalina.base points at a folder with no config file.
		System.setProperty("catalina.base", folder.getRoot().toPath().resolve("tomcat").toString());
		BaseProduct.discover();
	}

	@Test
	public void discoverDbConfigReadsTheConnectionSettings() throws Exception {
		// Settings absent from the file come back null, as the secured password and HQ's
		// ds_enabled show.
		Installs.rpos(folder.getRoot().toPath(), "rpos7", "ds_enabled=true", "secured_user_name=ds");
		DbConfig rpos = BaseProduct.RPOS7.discoverDbConfig();
		assertEquals("jdbc:sqlserver://localhost:1433;instanceName=SQLEXPRESS;databaseName=rpos7", rpos.jdbcUrl());
		assertEquals("sa", rpos.getUserName());
		assertEquals("true", rpos.getDsEnabled());
		assertEquals("ds", rpos.getSecuredUserName());
		assertNull(rpos.getSecuredPassword());

		Installs.hq(folder.getRoot().toPath());
		DbConfig hq = BaseProduct.HQ.discoverDbConfig();
		assertEquals("jdbc:oracle:thin:@//localhost:1521/HQDB", hq.jdbcUrl());
		assertEquals("hq", hq.getUserName());
		assertNull(hq.getDsEnabled());
	}

	@Test
	public void samVersionFormat() {
		// RPOS7 prefixes its raw number with 7.0.0.RC. RPOS6 turns 65.2 into 6.5_2 and 65 into
		// 6.5, and a version that is already dotted passes unchanged.
		assertEquals("7.0.0.RC12", BaseProduct.RPOS7.samVersionFormat("12"));
		assertEquals("6.5_2", BaseProduct.RPOS6.samVersionFormat("65.2"));
		assertEquals("6.5", BaseProduct.RPOS6.samVersionFormat("65"));
		assertEquals("6.5.2.1", BaseProduct.RPOS6.samVersionFormat("6.5.2.1"));
	}

	@Test
	public void shouldUpdateBaseProductWhenSAMNeedsANewerOne() {
		BaseProductInfo rpos7 = new BaseProductInfo(BaseProduct.RPOS7, "7.0.0.RC12", "C1");
		// RC13 above the installed RC12 needs an update, while RC9 and an equal RC12 do not, so RC
		// numbers compare as numbers, not as text.
		assertTrue(BaseProduct.RPOS7.shouldUpdateBaseProduct(sam("500-07.0", "7.0.0.RC13"), rpos7));
		assertFalse(BaseProduct.RPOS7.shouldUpdateBaseProduct(sam("500-07.0", "7.0.0.RC9"), rpos7));
		assertFalse(BaseProduct.RPOS7.shouldUpdateBaseProduct(sam("500-07.0", "7.0.0.RC12"), rpos7));

		BaseProductInfo hq = new BaseProductInfo(BaseProduct.HQ, "3.9.5", "C1");
		// The expected answers fit reading the part after 300-03. as 3.10.1 and 3.9, compared part
		// by part with the installed 3.9.5.
		assertTrue(BaseProduct.HQ.shouldUpdateBaseProduct(sam("300-03.0", "300-03.03.10.1"), hq));
		assertFalse(BaseProduct.HQ.shouldUpdateBaseProduct(sam("300-03.0", "300-03.03.9"), hq));
	}

	/**
	 * Builds a SAM answer with one detail whose product code is the base product's own, such as
	 * 500-07.0 for RPOS7.
	 */
	private static SAMVersionInfo sam(String productCode, String compatibleVersion) {
		SAMProductDetail detail = new SAMProductDetail();
		detail.setProductCode(productCode);
		detail.setCompatibleVersion(compatibleVersion);
		SAMVersionInfo samVersionInfo = new SAMVersionInfo();
		samVersionInfo.setProductDetails(Collections.singletonList(detail));
		return samVersionInfo;
	}
}
