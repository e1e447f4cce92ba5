package app.crypto.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public interface ConnectionFactory {
	
	/**
	 * storeName selects the stored proxy setting, and failures to open the connection surface as
	 * IOException.
	 */
	HttpURLConnection openConnection(URL url, String storeName) throws IOException;
	
}
