package app.crypto.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionFactory {
	
	/**
	 * mode is a plain string, and failures to open the connection surface as IOException.
	 */
	HttpURLConnection openConnection(URL url, String mode) throws IOException;
	
}
