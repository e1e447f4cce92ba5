/*
 * Implements code signature verification as a no-op: verify only writes a fixed log line and
 * returns, without checking the given parameters or throwing.
 */
package app.security.android;

import app.crypto.api.CodeSignatureVerifier;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CodeSignatureVerifierParams;

public class UnsupportedCodeSignatureVerifier
    implements CodeSignatureVerifier {
    @Override
    public void verify(CodeSignatureVerifierParams codeSignatureVerifierParams) {
        SecurityUtils.logInfo("for android code signature is supported yet.");
    }
}
