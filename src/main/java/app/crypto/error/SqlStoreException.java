/*
 * Store failure that extends SQLException, so it is not a CryptoException and needs its own catch.
 */
package app.crypto.error;

import java.sql.SQLException;

public class SqlStoreException extends SQLException {

	public SqlStoreException(Exception ex){
		super(ex);
	}
	
	public SqlStoreException(String message){
		super(message);
	}
}
