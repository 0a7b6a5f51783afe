/*
 * Unchecked failure for a downloaded file whose hash differs from the expected one.
 */
package com.rennero.upgrader.exceptions;

public class CheckSumMisMatchException extends RuntimeException {

	public CheckSumMisMatchException(String message) {
		super(message);
	}
}
