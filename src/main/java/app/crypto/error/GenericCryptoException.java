/*
 * CryptoException built from a message only, so its code stays "-1".
 */
package app.crypto.error;

public class GenericCryptoException extends CryptoException {
	
	public GenericCryptoException(String message) {
		super(message);
	}

}
