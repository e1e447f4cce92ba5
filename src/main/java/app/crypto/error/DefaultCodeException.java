package app.crypto.error;

/**
 *
 * Exception which has the default error code
 */

public class DefaultCodeException extends CryptoException {

	/**
	 * Always "-1". This shadows the parent's field, so getCode never returns a parent code.
	 */
	private String code = "-1";

	public DefaultCodeException(String message) {
		super(message);
	}

	@Override
	public String getCode() {
		return code;
	}
}
