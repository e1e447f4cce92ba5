/*
 * Runs an integrity check and reports failure by throwing ErrorCodedException.
 */
package app.crypto.service;

import app.crypto.error.ErrorCodedException;

public interface IntegrityChecker {
	
	void checkIntegrity() throws ErrorCodedException;

}
