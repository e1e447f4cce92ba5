/*
 * Checked exception for crypto failures that carries a string error code, "-1" by default. Only
 * the message-and-code constructor sets another code, and subclasses can override getCode.
 */
package app.crypto.error;

/**
 * Exception thrown during crypto operations.
 */

public class CryptoException extends Exception {

	private String code = "-1";

	public CryptoException(Exception e) {
		super(e);
	}

	public CryptoException(String msg) {
		super(msg);
	}

	public CryptoException(String msg, Exception e) {
		super(msg, e);
	}

	public CryptoException(String msg, String code) {
		super(msg);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
