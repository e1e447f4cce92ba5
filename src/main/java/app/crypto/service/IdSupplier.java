/*
 * Supplies the security provider name used to sign self-signed certificates.
 */
package app.crypto.service;

public interface IdSupplier {
	
	String getProviderName();

}
