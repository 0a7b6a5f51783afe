/*
 * One base product's entry in SAM's answer, with Lombok getters and setters for Jackson binding.
 */
package com.rennero.upgrader.models;

import lombok.Data;

@Data
public class SAMProductDetail {
	private String productCode;
	private String compatibleVersion;
	private String minimumVersion;
	private String downloadPath;
	private String fileHash;
}
