package com.soldevia.rdm.security.core.telemetry.device;

/**
 * Desktop _RDM_RotateKeyWithSafetyNetCheck: SafetyNet exists only on Android, so the desktop
 * rotates the key as for _RDM_RotateKey.
 */
public class RotateKeyWithSafetyNetCheckCommandExecutor extends RotateKeyCommandExecutor {
}
