/*
 * Callback for device events that may fail with CryptoException.
 */
package app.crypto.service;

import app.crypto.error.CryptoException;

import com.soldevia.rdm.security.models.DeviceEvent;

public interface DeviceEventListener {
	
	void onDeviceEvent(DeviceEvent e) throws CryptoException;
	
}
