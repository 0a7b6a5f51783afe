/*
 * Jackson binds the productDetails field of SAM's JSON answer to this list by name.
 */
package com.rennero.upgrader.models;

import java.util.List;

import lombok.Data;

/** The version info SAM answers for a product, one entry per base product. */
@Data
public class SAMVersionInfo {
	private List<SAMProductDetail> productDetails;
}
