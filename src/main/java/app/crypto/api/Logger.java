/*
 * Logging sink for plain messages and for messages that carry an exception.
 */
package app.crypto.api;

public interface Logger {
	
	void logMessage(String message);
	
	void logException(String message, Throwable e);

}
