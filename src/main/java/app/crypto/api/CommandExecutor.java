/*
 * Executes a command for a device serial number and host, given a store, read timeout and RD
 * service id.
 */
package app.crypto.api;

import com.soldevia.rdm.security.core.models.CommandDetails;

public interface CommandExecutor {
	
	void executeCommand(CommandDetails commandDetails, String storeName, String serialNo, String hostId, int readTimeout, String rdsId);
		
}
