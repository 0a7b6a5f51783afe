/*
 * Keeps a version's digit runs as longs, compared left to right, with missing ones taken as zero.
 */
package com.rennero.versionvalidator.parser;

import java.util.Arrays;

/**
 * Stand-in for the maker's version library, which can't be had: a version such as "7.0.0.RC12" or
 * "6.5_2" is parsed into its numbers, compared in order.
 */
public interface VersionParser {

	default Version parse(String version) {
		return new Version(Arrays.stream(version.split("\\D+")).filter(part -> !part.isEmpty())
						.mapToLong(Long::parseLong).toArray());
	}

	class Version {
		private final long[] numbers;

		Version(long[] numbers) {
			this.numbers = numbers;
		}

		public boolean isNewer(Version other) {
			for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
				long number = (i < numbers.length) ? numbers[i] : 0;
				long otherNumber = (i < other.numbers.length) ? other.numbers[i] : 0;
				if (number != otherNumber)
					return number > otherNumber;
			}
			return false;
		}
	}
}
