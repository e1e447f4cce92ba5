/*
 * Implements Logger by printing every message to standard output behind a fixed prefix; exceptions
 * also print their stack trace to standard error.
 */
package app.keystore;

import app.crypto.api.Logger;

public class ConsoleLogger implements Logger {

    @Override
    public void logMessage(String message) {
        System.out.println("RD-Service-API-1.38:" + message);
    }

    @Override
    public void logException(String message, Throwable exception) {
        System.out.println("RD-Service-API-1.38:" + message);
        exception.printStackTrace();
    }
}
