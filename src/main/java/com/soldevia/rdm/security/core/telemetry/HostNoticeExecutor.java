/*
 * Base class for command executors. executeCommand logs the call, runs the subclass's execute and
 * logs the message it returns. In every case it then records a completion event for the command
 * id. A Throwable from execute is caught and logged, and its message is stored as the event's
 * error, so a failed command still gets its completion record.
 */
package com.soldevia.rdm.security.core.telemetry;

import app.crypto.api.CommandExecutor;

import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.impl.CommandCompletedEventRecorder;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.CommandCompletedEventDetail;

/**
 * Desktop (Java runtime) executors: they do the command's work as the Android executors do, and
 * where those broadcast a message to the host app they write it to the SDK log instead. The
 * completion is recorded either way, with the error message when the work failed.
 */
public abstract class HostNoticeExecutor implements CommandExecutor {

    /**
     * Does the command's work and returns the message for the host (null for none).
     */
    protected abstract String execute(CommandDetails commandDetails, String clientId, String serialNumber,
                                      String hostId, int readTimeout, String rdsId) throws Exception;

    @Override
    public void executeCommand(CommandDetails commandDetails, String clientId, String serialNumber, String hostId,
                               int readTimeout, String rdsId) {
        SecurityUtils.logInfo(getClass().getSimpleName() + " called.");
        // The event gets its command id before the work runs, so it is complete even when the work
        // fails.
        CommandCompletedEventDetail ced = new CommandCompletedEventDetail();
        ced.setCommandId(commandDetails.getCommandId());
        try {
            String message = execute(commandDetails, clientId, serialNumber, hostId, readTimeout, rdsId);
            if (message != null) {
                SecurityUtils.logInfo(commandDetails.getCommand() + " : " + message);
            }
        } catch (Throwable e) {
            // Error.getMessage may be null, and then the event's error message is null as well.
            SecurityUtils.logInfo("Error Executing Command:" + e.getMessage());
            ced.setErrorMessage(e.getMessage());
        }
        // Runs after both success and failure; on success the event's error message was never set.
        new CommandCompletedEventRecorder().recordCompletion(clientId, commandDetails, ced);
    }
}
