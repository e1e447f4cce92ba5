/*
 * Verifies a code signature described by the params, throwing GenericCryptoException on failure.
 */
package app.crypto.api;

import app.crypto.error.GenericCryptoException;

import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;

public interface CodeSignatureVerifier {
	
	void verify(CodeSignatureVerifierParams params) throws GenericCryptoException;
	
}
