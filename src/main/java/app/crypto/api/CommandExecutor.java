package app.crypto.api;

import com.soldevia.rdm.security.core.models.CommandDetails;

public interface CommandExecutor {
	
	/**
	 * Declares no checked exceptions, so failures must be handled or thrown unchecked.
	 */
	void executeCommand(CommandDetails commandDetails, String deviceId, String sessionId, String tid, int rid, String rdv);
		
}
