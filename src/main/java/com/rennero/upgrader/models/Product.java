/*
 * Lists the add-on products that can be upgraded, each with its archive name, version endpoint
 * path, product code, auto-upgrade flag and the base products it runs on. fromName looks one up by
 * name, and versionUrl builds its version endpoint.
 */
package com.rennero.upgrader.models;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public enum Product {
	TFA("tfa", "tfa.tar.gz", "tfa/api/version", "715-01.0", true,
					Arrays.asList(BaseProduct.RPOS7, BaseProduct.RPOS6, BaseProduct.DE)),
	SMARTREPORT("smartreport", "cp_sr_service.tar.gz", "smartreport/version", "806-01.0", true,
					Arrays.asList(BaseProduct.RPOS7, BaseProduct.RPOS6, BaseProduct.DE, BaseProduct.HQ)),
	DELIVERYSERVICE("deliveryapp", "delivery_app_service.tar.gz", "deliveryapp/version", "540", true,
					Arrays.asList(BaseProduct.RPOS7, BaseProduct.RPOS6, BaseProduct.DE));

	@Getter
	private final String name;
	@Getter
	private final String artifactName;
	@Getter
	private final String versionUrlPath;
	@Getter
	private final String productCode;
	@Getter
	private final Boolean autoUpgradeCompatible;
	@Getter
	private final List<BaseProduct> autoUpgradeSupportedBaseProducts;

	/**
	 * Matches case-insensitively and returns the first hit; an unknown or null name throws
	 * IllegalArgumentException.
	 */
	public static Product fromName(String productName) {
		return Stream.of(Product.values())
						.filter(product -> product.getName().equalsIgnoreCase(productName))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException(
										String.format("%s : Not supporting upgrade for this product %s",
														"[WEBAPP-UPGRADER]", productName)));
	}

	public String versionUrl(String serverURL) {
		// Joins with one slash, so a server value "S" and TFA give "S/tfa/api/version". A trailing
		// slash on serverURL is kept, which gives a double slash.
		return String.format("%s/%s", serverURL, versionUrlPath);
	}

}
