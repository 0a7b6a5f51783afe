/*
 * Read-only holder of an installed base product, its version in SAM's format and the customer id
 * read from its database.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class BaseProductInfo {
	private BaseProduct baseProduct;
	private String baseProductVersion;
	private String customerId;

	/**
	 * Keeps the version and customer id of another info but pairs them with the given base
	 * product.
	 */
	public BaseProductInfo(BaseProduct baseProduct, BaseProductInfo baseProductInfo) {
		this(baseProduct, baseProductInfo.getBaseProductVersion(), baseProductInfo.getCustomerId());
	}
}
