/*
 * Checked, final exception, built either empty or with a message.
 */
package com.evsaro.counting.error;

public final class AppException extends Exception {

	public AppException() {

	}

	public AppException(String message) {
		super(message);
	}
}
