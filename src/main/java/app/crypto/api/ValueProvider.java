/*
 * Supplies one string value on demand, taking no arguments.
 */
package app.crypto.api;

public interface ValueProvider {
	
	String getValue();

}
