/*
 * Decides whether one dotted version is newer than another.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.ToString;

/** A dotted version such as "3.1.10", compared part by part as numbers; a missing part counts as 0. */
@AllArgsConstructor
@ToString
public class BaseProductVersion {
	private String version;

	/**
	 * Walks the longer of the two part lists and returns at the first part that differs. For
	 * example, 3.10 against 3.9.5 gives true because 10 > 9, and 3.1 against 3.1.0 gives false. A
	 * part that isn't a whole number throws NumberFormatException.
	 */
	public boolean isGreaterThan(BaseProductVersion other) {
		String[] parts = version.split("\\."), otherParts = other.version.split("\\.");
		for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
			long part = (i < parts.length) ? Long.parseLong(parts[i].trim()) : 0;
			long otherPart = (i < otherParts.length) ? Long.parseLong(otherParts[i].trim()) : 0;
			if (part != otherPart)
				return part > otherPart;
		}
		return false;
	}
}
