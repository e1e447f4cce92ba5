/*
 * CryptoException whose getCode override returns its own code field, "-1" unless the two-argument
 * constructor sets it; the superclass code stays "-1".
 */
package app.crypto.error;

/**
 * Exception which has the error code
 */

public class ErrorCodedException extends CryptoException {

    private String code = "-1";

    public ErrorCodedException(String message) {
        super(message);
    }

    public ErrorCodedException(String message, String code) {
        super(message);
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }
}
