/*
 * Runs a SafetyNet attestation through Google Play services and turns its asynchronous callbacks
 * into a blocking call. runSafetyNetCheck holds the single permit of a fair semaphore while the
 * attest task runs, then waits on it. Whichever callback runs fills the shared response field and
 * gives the permit back, which wakes the caller. Attempts repeat, with a sleep between them, until
 * a JWS result arrives or RDMConstants.MAX_SAFETYNET_RETRY is reached. The method is synchronized
 * because the response and semaphore are per-instance state.
 */
package app.security.android;

import android.util.Base64;

import app.security.android.core.AppContext;
import app.crypto.error.CodedCryptoException;
import app.crypto.error.CryptoException;
import com.soldevia.rdm.security.impl.SafetyNetErrorCode;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.RDMConstants;
import com.soldevia.rdm.security.models.SafetyNetCheckResponse;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SafetyNetChecker {
    /**
     * Replaced by the caller before each attempt, filled by a callback, and read by the caller
     * after the wait.
     */
    private SafetyNetCheckResponse response;
    /**
     * Has one permit: the caller takes it before the task starts, and a callback's release lets
     * the caller's tryAcquire return early.
     */
    private Semaphore semaphore = new Semaphore(1, true);

    private com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse> successCallback
        = new com.google.android.gms.tasks.OnSuccessListener<com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse>() {
        // Stores the JWS result and releases the waiting caller; an exception here sets the
        // unknown-error fields instead.
        @Override
        public void onSuccess(com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse safetyNetApiAttestationResponse) {
            try {
                SecurityUtils.logInfo("SafetyNetCheck OnSuccess() method called");
                String jwsResult = safetyNetApiAttestationResponse.getJwsResult();
                response.setJwsResult(jwsResult);
                releaseSemaphore();
            } catch (Throwable ex) {
                SecurityUtils.logInfo(ex.getMessage());
                response.setErrorCode(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR.getErrorCode());
                response.setErrorMessage(ex.getMessage());
            }

        }
    };

    private com.google.android.gms.tasks.OnFailureListener failureCallback
        = new com.google.android.gms.tasks.OnFailureListener() {
        // Records an ApiException as a client-failure code, with the status code's name and any
        // status message joined by " :: ". Any other exception is recorded as an unknown error,
        // and either way the caller is released.
        @Override
        public void onFailure(Exception e) {
            SecurityUtils.logInfo("SafetyNetCheck onFailure() method called");
            if (e instanceof com.google.android.gms.common.api.ApiException) {
                com.google.android.gms.common.api.ApiException apiException = (com.google.android.gms.common.api.ApiException) e;
                int statusCode = apiException.getStatusCode();
                String statusCodeString = com.google.android.gms.common.api.CommonStatusCodes.getStatusCodeString(statusCode);
                String statusMessage = apiException.getStatusMessage();
                SecurityUtils.logInfo("statusCode : " + statusCode + ", statusCodeString : "
                    + statusCodeString + ", statusMessage : " + statusMessage);
                response.setErrorCode(SafetyNetErrorCode.SAFETY_NET_CLIENT_FAILURE.getErrorCode());
                response.setErrorMessage(statusCodeString + (statusMessage != null ? " :: " + statusMessage : ""));
            } else {
                SecurityUtils.logInfo("Unknown error : " + e.getMessage());
                response.setErrorCode(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR.getErrorCode());
                response.setErrorMessage(e.getMessage());
            }
            releaseSemaphore();
        }
    };

    /**
     * Combines the Play services result code with
     * RDMConstants.SAFETY_NET_USER_RECOVERABLE_ERROR_CODE_PREFIX using + and returns the result as
     * text.
     */
    private String toErrorCodeString(int errorCode) {
        return String.valueOf(errorCode + RDMConstants.SAFETY_NET_USER_RECOVERABLE_ERROR_CODE_PREFIX);
    }

    /**
     * Returns true when Play services report success and false for errors the user cannot resolve.
     * A user-resolvable error is thrown as CodedCryptoException, so the caller gets the code
     * instead of a false.
     */
    private boolean isPlayServicesAvailable() throws CryptoException {
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(AppContext.getApplication());
        SecurityUtils.logInfo("isGooglePlayServicesAvailable resultCode : " + resultCode);
        // 0 means Play services are available
        if (resultCode == 0) {
            return true;
        } else if (googleApiAvailability.isUserResolvableError(resultCode)) {
            String errorCode = toErrorCodeString(resultCode);
            throw new CodedCryptoException("Google play service is recoverable", errorCode);
        } else {
            return false;
        }
    }

    /**
     * Releases only when no permit is free, so a second release finds the permit already back and
     * does nothing.
     */
    private void releaseSemaphore() {
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }

    public synchronized SafetyNetCheckResponse runSafetyNetCheck(final String safetyNetApiKey, final String nonce)
        throws CryptoException {
        // The loop ends early on a JWS result, on unsupported Play services, or on any exception,
        // which is rethrown.
        for (int counter = 0; counter < RDMConstants.MAX_SAFETYNET_RETRY; counter++) {
            try {
                SecurityUtils.logInfo("SafetyNet Check started. counter : " + (counter + 1));
                // A blank key or nonce fails before any Play services call, as a CryptoException
                // carrying its SafetyNet error code.
                if (SecurityUtils.trimmedLength(safetyNetApiKey) == 0) {
                    throw new CryptoException(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND.getErrorMessage(),
                        String.valueOf(SafetyNetErrorCode.SAFETY_NET_API_KEY_NOT_FOUND.getErrorCode()));
                }
                if (SecurityUtils.trimmedLength(nonce) == 0) {
                    throw new CryptoException(SafetyNetErrorCode.SAFETY_NET_NONCE_NOT_FOUND.getErrorMessage(),
                        String.valueOf(SafetyNetErrorCode.SAFETY_NET_NONCE_NOT_FOUND.getErrorCode()));
                }
                // The response returned after the loop is the last attempt's, holding whatever
                // error its callback recorded.
                response = new SafetyNetCheckResponse();
                if (isPlayServicesAvailable()) {
                    com.google.android.gms.safetynet.SafetyNetClient safetyNetClient = com.google.android.gms.safetynet.SafetyNet.getClient(AppContext.getApplication());

                    // Takes the only permit before starting the task, so the tryAcquire below
                    // blocks until a callback releases it. Malformed Base64 in the nonce, or an
                    // interrupted acquire, is reported as an unknown SafetyNet error.
                    semaphore.acquire();
                    com.google.android.gms.tasks.Task<com.google.android.gms.safetynet.SafetyNetApi.AttestationResponse>
                        task = safetyNetClient.attest(Base64.decode(nonce, Base64.DEFAULT), safetyNetApiKey);

                    task.addOnSuccessListener(successCallback);
                    task.addOnFailureListener(failureCallback);

                    // Waits until a callback releases the permit or the timeout passes
                    semaphore.tryAcquire(RDMConstants.SAFETY_NET_CHECK_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
                    // Returns the permit whether the wait ended by callback or by timeout, so the
                    // next attempt's acquire does not block.
                    releaseSemaphore();

                    if (response != null && response.getJwsResult() != null) {
                        return response;
                    }
                    try {
                        Thread.sleep(RDMConstants.SAFETY_NET_CHECK__SLEEP_TIME);
                    } catch (InterruptedException e1) {
                        SecurityUtils.logInfo(e1.getMessage());
                    }
                } else {
                    SecurityUtils.logInfo("SafetyNet is not supported in device");
                    // Unsupported Play services end the loop at once, with the unsupported code in
                    // the response rather than an exception.
                    response.setErrorCode(SafetyNetErrorCode.SAFETY_NET_UNSUPPORTED.getErrorCode());
                    response.setErrorMessage(SafetyNetErrorCode.SAFETY_NET_UNSUPPORTED.getErrorMessage());
                    break;
                }
            } catch (CodedCryptoException ex) {
                SecurityUtils.logInfo("SafetyNetCheckException ErrorMessage : " + ex.getMessage()
                    + " :: ErrorCode : " + ex.getCode());
                throw ex;
            } catch (CryptoException ex) {
                SecurityUtils.logInfo("ErrorMessage : " + ex.getMessage() + " :: ErrorCode : " + ex.getCode());
                throw ex;
            } catch (Exception ex) {
                throw new CryptoException(ex.getMessage(), String.valueOf(SafetyNetErrorCode.SAFETY_NET_UNKNOWN_ERROR.getErrorCode()));
            }
        }
        return response;
    }
}
