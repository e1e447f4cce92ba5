package app.crypto.error;

/**
 *
 * Exception which has the error code
 */

public class CodedCryptoException extends CryptoException {

	private String code = "-1";

	/**
	 * The code goes into this class's own field, and the parent's code stays "-1".
	 */
	public CodedCryptoException(String message, String code) {
		super(message);
		this.code = code;
	}


	@Override
	public String getCode() {
		return code;
	}
}
