/*
 * Checks TelemetryManager's two command-signature rules and TelemetryCommandService's priority
 * sort. Both objects are built through SdkDoubles.withoutConstructor, with only the fields the
 * checked methods read. The signature test installs a store double that holds the server key, and
 * clear removes it after each test.
 */
package com.soldevia.rdm.security.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soldevia.rdm.security.core.models.CommandDetails;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.util.encoders.Base64;
import org.junit.After;
import org.junit.Test;

/**
 * Command signatures and order, as the telemetry cycle checks and runs server commands.
 */
public class TelemetryRulesTest {

    @After
    public void clear() throws Exception {
        SdkDoubles.install("secureStore", null);
    }

    /**
     * Fixes the command name, model id and timestamp, so only the id and the priority vary between
     * commands.
     */
    private static CommandDetails command(String id, String priority) {
        CommandDetails command = new CommandDetails();
        command.setCommand("_RDM_UpdateCustomerInfo");
        command.setCommandId(id);
        command.setModelId("M1");
        command.setPriority(priority);
        command.setTimestamp("1700000000000");
        return command;
    }

    @Test
    public void deviceAndHostCommandsAreSignedOverTheirOwnStrings() throws Exception {
        KeyPair server = KeyGenerator.generateKeyPair("RSA", 2048);
        Map<String, String> config = new HashMap<>();
        config.put("device.public.key.QA", new String(Base64.encode(server.getPublic().getEncoded())));
        SdkDoubles.install("secureStore", SdkDoubles.store(config));
        // Only context, signatureVerifier and environment are set. A real CryptoHelper verifies
        // against the QA key from the store double.
        TelemetryManager manager = SdkDoubles.withoutConstructor(TelemetryManager.class,
                "context", "ctx", "signatureVerifier", new CryptoHelper(), "environment", UidaiEnvironment.QA);
        CryptoHelper signer = new CryptoHelper();

        CommandDetails command = command("C7", "2");
        // Trace of the data part: sorting the keys puts customerCode before zone, although zone is
        // inserted first. The list gives A, then the nested map's 5, then zone gives z, so the
        // data part reads A5z.
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("zone", "z");
        json.put("customerCode", Arrays.asList("A", Collections.singletonMap("k", 5)));
        command.setCommandDataJSON(json);
        // flattened JSON: values in key order, lists element-wise, nested maps recursively
        String body = "C7_RDM_UpdateCustomerInfo" + "A5z" + "2" + "1700000000000";

        // A device command is signed over the model id and the device code in front of the body.
        // The same signature therefore fails for DC2 and under the host rule, which leaves that
        // prefix out.
        command.setSignature(new String(Base64.encode(signer.signData(server.getPrivate(), "M1DC1" + body))));
        assertTrue(manager.verifySignature(command, "DC1"));
        assertFalse(manager.verifySignature(command, "DC2"));
        assertFalse(manager.verifyHostCommandSignature(command, "DC1"));

        // Host commands are signed over the body alone. Changing the priority from 2 to 3 changes
        // the signed text, so verification fails.
        command.setSignature(new String(Base64.encode(signer.signData(server.getPrivate(), body))));
        assertTrue(manager.verifyHostCommandSignature(command, "DC1"));
        command.setPriority("3");
        assertFalse(manager.verifyHostCommandSignature(command, "DC1"));
    }

    @Test
    public void commandsRunInNumericPriorityOrder() throws Exception {
        TelemetryCommandService service = SdkDoubles.withoutConstructor(TelemetryCommandService.class);
        // The sort is private, so it is reached by reflection. The array is passed as a single
        // Object so that varargs does not spread it.
        Method sort = TelemetryCommandService.class.getDeclaredMethod("sortByPriority", CommandDetails[].class);
        sort.setAccessible(true);
        CommandDetails[] commands = {command("a", "10"), command("b", "2"), command("c", "1")};

        CommandDetails[] sorted = (CommandDetails[]) sort.invoke(service, (Object) commands);
        // Priorities compare as numbers, giving 1, 2, 10. Compared as strings, the order would be
        // c, a, b.
        assertArrayEquals(new String[]{"c", "b", "a"},
                Arrays.stream(sorted).map(CommandDetails::getCommandId).toArray());
    }
}
