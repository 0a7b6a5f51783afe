/*
 * Read-only pair of license number and product code read for a base product.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@ToString
public class LicenseInfo {
	private String licenseNo;
	private String productCode;
}
