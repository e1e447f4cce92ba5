/*
 * Runs a Play Integrity check as soon as the activity opens and reports the outcome to the caller
 * through setResult with code 100 and an Intent carrying a boolean extra. onCreate creates the
 * UiHandler and calls requestIntegrityCheck. That method builds an AES decryption key and an EC
 * verification key from DeviceConfig fragments, then requests a token bound to a fresh nonce. On
 * success it decrypts and verifies the token and stores the verdicts in fields that
 * finishIfDeviceVerified reads. Request failures go to showError, which maps the error code to an
 * extra; every completion path ends in finish.
 */
package com.draravo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import app.printer.ByteArrayBuilder;
import app.printer.HexUtil;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import com.renratra.rdservice.DeviceConfig;
import com.renratra.rdservice.Logger;
import com.renratra.rdservice.RDserviceActivity;
import com.renratra.rdservice.UiHandler;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwx.JsonWebStructure;
import org.json.JSONObject;

public class Play_integrity_check extends Activity {
	/**
	 * Created in onCreate before the request starts, because both task listeners post to it:
	 * message 1 with status text, and message 3 with an empty string on every non-success exit.
	 */
	UiHandler handler;

	/* Verdicts read from the decrypted integrity token payload */
	String  deviceVerdict = "", appVerdict = "";

	/**
	 * Returns 50 random bytes as URL-safe Base64 without line breaks. Padding is kept, so the
	 * result is 68 characters ending in one '=' (16 full groups of 3 bytes plus 2 leftover bytes).
	 * The value is checked against the token payload later.
	 */
	private String generateNonce() {
		SecureRandom secureRandom = new SecureRandom();
		final int nounceLength = 50;
		byte[] nonceBytes = new byte[nounceLength];
		secureRandom.nextBytes(nonceBytes);
		return Base64.encodeToString(nonceBytes, Base64.URL_SAFE | Base64.NO_WRAP);
	}

	/**
	 * Turns a failed token request into a result extra. Newlines are dropped, then everything from
	 * the first colon on is removed, so "-12: server unavailable\nretry" becomes "-12" and selects
	 * GOOGLE_SERVER_UNAVAILABLE.
	 */
	private void showError(Exception e) {
		String error = e.getMessage();
		// A message without a leading code ends in the default branch.
		int intExp = 0;
		if (error == null) {
			Logger.log("Play_integrity_check", "Unknown Error");
		} else {
			try {
				// If the text before the first colon is not an integer, as in "Timeout: x",
				// parseInt throws here and intExp stays 0.
				intExp = Integer.parseInt(error.replaceAll("\n", "").replaceAll(":(.*)", ""));
			} catch (NumberFormatException ex) {
				Logger.log("Play_integrity_check", "Unknown Error " + error);
			}
		}
		Intent i;
		// Each listed code sends message 3, sets result 100 with its own true extra and finishes.
		// Only the default branch also shows a toast and sets INTERNAL_CHECK.
		switch (intExp) {
			case -1:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("API_NOT_AVAILABLE", true);
				setResult(100, i);
				finish();
				break;
			case -12:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("GOOGLE_SERVER_UNAVAILABLE", true);
				setResult(100, i);
				finish();
				break;
			case -100:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("INTERNAL_ERROR", true);
				setResult(100, i);
				finish();
				break;
			case -3:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("NETWORK_ERROR", true);
				setResult(100, i);
				finish();
				break;
			case -14:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("PLAY_STORE_VERSION_OUTDATED", true);
				setResult(100, i);
				finish();
				break;
			case -2:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("PLAY_STORE_NOT_FOUND", true);
				setResult(100, i);
				finish();
				break;
			case -4:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("PLAY_STORE_ACCOUNT_NOT_FOUND", true);
				setResult(100, i);
				finish();
				break;
			case -5:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("APP_NOT_INSTALLED", true);
				setResult(100, i);
				finish();
				break;
			case -15:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("PLAY_SERVICES_VERSION_OUTDATED", true);
				setResult(100, i);
				finish();
				break;
			case -6:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("PLAY_SERVICES_NOT_FOUND", true);
				setResult(100, i);
				finish();
				break;
			case -7:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("APP_UID_MISMATCH", true);
				setResult(100, i);
				finish();
				break;
			case -8:
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("TOO_MANY_REQUESTS", true);
				setResult(100, i);
				finish();
				break;
			default:
				Toast.makeText(Play_integrity_check.this, "Stopped in the middle", Toast.LENGTH_SHORT).show();
				handler.obtainMessage(3, "").sendToTarget();
				overridePendingTransition(0, 0);
				i = new Intent(this, RDserviceActivity.class);
				i.putExtra("INTERNAL_CHECK", true);
				setResult(100, i);
				finish();
				break;
		}
	}

	/**
	 * Finishes only when the stored verdict array text contains MEETS_DEVICE_INTEGRITY, e.g.
	 * ["MEETS_BASIC_INTEGRITY","MEETS_DEVICE_INTEGRITY"]. Otherwise it returns without finishing,
	 * so the caller's isFinishing test sets the fallback result. An empty array "[]" or the
	 * initial empty string does not pass.
	 */
	private void finishIfDeviceVerified() {
		if (deviceVerdict.contains("MEETS_DEVICE_INTEGRITY")) {
			Logger.log("Play_integrity_check", "value are " + appVerdict);
			Logger.log("Play_integrity_check", "value are deviceRecognitionVerdict" + deviceVerdict);

			handler.obtainMessage(1, "Play Integrity is verified").sendToTarget();

			Intent i = new Intent(this, RDserviceActivity.class);
			// Always true here, since the same test guards this block.
			i.putExtra("deviceRecognitionVerdict", deviceVerdict.contains("MEETS_DEVICE_INTEGRITY"));
			setResult(100, i);
			finish();
		}
	}

	/**
	 * Needs handler to be set first, because both listeners use it. The keys and nonce are built
	 * before the request so the success listener can capture them as final locals.
	 */
	public void requestIntegrityCheck() {
		final String nunce = generateNonce();
		Logger.log("Play_integrity_check", "nonce for check " + nunce);

		// Start the decryption key Array
		byte[] decryKey0 = HexUtil.fromHex(DeviceConfig.encodedKey5);
		byte[] decryKey1 = HexUtil.fromHex(DeviceConfig.encodedKey6);
		byte[] decryKey3 = HexUtil.fromHex(DeviceConfig.encodedKey7);
		ByteArrayBuilder decryKeyBuilder = new ByteArrayBuilder();
		decryKeyBuilder.writeBytes(decryKey0);
		decryKeyBuilder.writeBytes(decryKey1);
		decryKeyBuilder.writeBytes(decryKey3);
		final byte[] decryKeyArr = decryKeyBuilder.getData();
		final String decryptionKey = new String(decryKeyArr);


		// Start the verification key array
		final byte[] vrKey0 = HexUtil.fromHex(DeviceConfig.encodedKey8);
		final byte[] vrKey1 = HexUtil.fromHex(DeviceConfig.encodedKey9);
		final byte[] vrKey2 = HexUtil.fromHex(DeviceConfig.encodedKey10);
		final byte[] vrKey3 = HexUtil.fromHex(DeviceConfig.encodedKey11);
		final byte[] vrKey4 = HexUtil.fromHex(DeviceConfig.encodedKey12);
		final byte[] vrKey5 = HexUtil.fromHex(DeviceConfig.encodedKey13);
		final byte[] vrKey6 = HexUtil.fromHex(DeviceConfig.encodedKey14);
		final byte[] vrKey7 = HexUtil.fromHex(DeviceConfig.encodedKey15);
		ByteArrayBuilder vrOutputStream = new ByteArrayBuilder();

		vrOutputStream.writeBytes(vrKey0);
		vrOutputStream.writeBytes(vrKey1);
		vrOutputStream.writeBytes(vrKey2);
		vrOutputStream.writeBytes(vrKey3);
		vrOutputStream.writeBytes(vrKey4);
		vrOutputStream.writeBytes(vrKey5);
		vrOutputStream.writeBytes(vrKey6);
		vrOutputStream.writeBytes(vrKey7);
		final byte[] vrKeyArray = vrOutputStream.getData();
		final String verificationKey = new String(vrKeyArray);

		// Create an instance of a manager.
		IntegrityManager integrityManager = IntegrityManagerFactory.create(getApplicationContext());

		// Request an integrity token by providing a nonce.
		IntegrityTokenRequest tokenRequest = IntegrityTokenRequest.builder()
				.setNonce(nunce)
				.build();

		final Task<IntegrityTokenResponse> task =
				integrityManager.requestIntegrityToken(tokenRequest);

		task.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {

			@Override
			public void onSuccess(IntegrityTokenResponse integrityTokenResponse) {
				String token2 = integrityTokenResponse.token();
				Logger.log("Play_integrity_check", token2);

				// The key spec takes the whole decoded array, so its length decides the AES key
				// size.
				byte[] decodedKey = Base64.decode(decryptionKey, Base64.DEFAULT);
				SecretKeySpec encryptionKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

				byte[] decodedVKey = Base64.decode(verificationKey, Base64.DEFAULT);
				try {
					// Bytes that are not a valid X.509 EC public key make generatePublic throw,
					// which lands in the catch block.
					KeyFactory keyFactory = KeyFactory.getInstance("EC");
					X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(decodedVKey);
					PublicKey key = keyFactory.generatePublic(publicKeySpec);
					if (key == null) {
						Logger.log("Play_integrity_check", "verificationkey is null");
					}
					// The token is a compact JWE. After setKey, getPayload decrypts it to a
					// compact JWS string. If the structures are of another type, the casts throw
					// and the catch handles it.
					JsonWebEncryption jwe = (JsonWebEncryption) JsonWebStructure.fromCompactSerialization(token2);
					if (jwe == null) {
						Logger.log("Play_integrity_check", "JSON WEB ENCRYPTION is null");
					}
					jwe.setKey(encryptionKey);
					JsonWebSignature jws = (JsonWebSignature) JsonWebStructure.fromCompactSerialization(jwe.getPayload());
					if (jws == null) {
						Logger.log("Play_integrity_check", "JSON WEB SIGNATURE is null");
					}
					jws.setKey(key);

					// In jose4j, getPayload checks the signature against the EC key and throws if
					// it does not match, so the verdict JSON below is read only from a verified
					// payload.
					Logger.log("Play_integrity_check", jws.getPayload());
					JSONObject jsonRequestDetails = new JSONObject(jws.getPayload()).getJSONObject("requestDetails");
					// Both nonces are decoded and compared as bytes with MessageDigest.isEqual. A
					// mismatch throws, so a token issued for another request ends like any other
					// parse failure.
					byte[] expectedNonce = Base64.decode(nunce, Base64.URL_SAFE);
					byte[] payloadNonce = Base64.decode(jsonRequestDetails.getString("nonce"), Base64.URL_SAFE);
					if (!MessageDigest.isEqual(expectedNonce, payloadNonce)) {
						throw new IllegalStateException("Nonce mismatch");
					}
					JSONObject jsonBasicCheck = new JSONObject(jws.getPayload()).getJSONObject("appIntegrity");
					JSONObject jsonDeviceCheck = new JSONObject(jws.getPayload()).getJSONObject("deviceIntegrity");

					// deviceVerdict keeps the whole JSON array as text, which
					// finishIfDeviceVerified then searches as a substring.
					appVerdict = jsonBasicCheck.getString("appRecognitionVerdict");
					deviceVerdict = jsonDeviceCheck.getJSONArray("deviceRecognitionVerdict").toString();

				} catch (Exception e) {
					// Any failure in key setup, decryption, signature check, nonce match or JSON
					// lookup ends here with Device_Recognition_Failed.
					Logger.log("Play_integrity_check", "exception in Play Integrity: " + e.getMessage());
					handler.obtainMessage(3, "").sendToTarget();
					overridePendingTransition(0, 0);
					Intent i = new Intent(Play_integrity_check.this, RDserviceActivity.class);
					i.putExtra("Device_Recognition_Failed", true);
					setResult(100, i);
					finish();
				}
				// Also runs after the catch block. There finish has already been called, so the
				// isFinishing test below skips the fallback result.
				finishIfDeviceVerified();
				// A verdict without device integrity fails the check: no flag is set.
				if (!isFinishing()) {
					handler.obtainMessage(3, "").sendToTarget();
					setResult(100, new Intent(Play_integrity_check.this, RDserviceActivity.class));
					finish();
				}
			}
		});
		task.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(Exception e) {
				Logger.log("Play_integrity_check", "Failure for play_Integrity");
				// Every failure of the token request goes through showError, and each of its
				// branches finishes the activity.
				showError(e);

			}
		});

	}

	@Override
	public void onBackPressed() {
		// Back press reports RESPONSE_VALIDATION_FAILED with result 100. setResult and finish run
		// before super, so the result is in place before the default back handling ends the
		// activity.
		overridePendingTransition(0, 0);
		Intent i = new Intent(this, RDserviceActivity.class);
		i.putExtra("RESPONSE_VALIDATION_FAILED", true);
		setResult(100, i);
		finish();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(0, 0);
		// Must come before requestIntegrityCheck, whose listeners post to the handler.
		handler = new UiHandler(this);
		handler.obtainMessage(1, "Please wait Play Integrity check is running").sendToTarget();
		requestIntegrityCheck();
	}
}
