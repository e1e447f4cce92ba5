/*
 * Stores per-device call records in an embedded Derby database over plain JDBC, with every SQL
 * text built at runtime by ValueDecryptor.decryptCached. getInstance creates one shared instance,
 * and its constructor loads the Derby driver and makes sure the table exists before it remembers
 * the database path. After that, getLastCallDetails, insertRecord and updateLastCallDetails each
 * open a fresh connection to that path with credentials fetched from DbCredentialProvider, run one
 * prepared statement, and close everything in a finally block. In these three methods a
 * SQLException is logged and rethrown as SqlStoreException.
 */
package app.cache.store;

import com.soldevia.rdm.security.impl.ValueDecryptor;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;
import app.cache.model.AppConfig;
import app.keystore.DbCredentialProvider;
import app.crypto.error.SqlStoreException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps no connection between calls; the only state is the shared instance and the stored database
 * path.
 */
public class CallDetailsStore {
	/**
	 * Decrypted once when the class initialises; createSchema runs it only when the probe query
	 * fails.
	 */
	private static final String createTableSql = ValueDecryptor.decryptCached("oCKDv/GagfomyCSd8BCuQWNThAuS/UR8MFPcnlO2q03kLSTaBHubkCFJOvPgT8019pleuuI0g8Cu/oSi6MH1i83T45Eb9mJq0ZRI80yJDr/a7bIL8oQHRqZ9Bd/7BoGf0OClVRDqd+ONiK4EKasM+AawOJ/qfD3KRW9Xuniq/icBk96AYBaeuPVYhfhJqBxE3ZYoFfE7VfGNZY/MZBHvityacE8ysLJcyJV61jTcjIHOZIgfbjGzHLgaEBLbUTWiv6Tgkg+HknmjVik4ZskRepISApkve3R79Lx05iKWxEUCWIJy3pU5ssGJ27dvO5fz24Sgk/xizyz2829t/e4ZWm9LZ1nJeRe2OEBsA3Ir1JjZkoMX+1HiGNjtOdEB4krKr1ngGbJ17kh390GDpJAAPC9+CLS+s2Skru3XFJLzkQEMV7lHU9gJw0+Br/jHXPxBPnc70cifeeW0QiuGwmT8neANDAveSbgsYKAPcg==");
	private static String insertSqlCipher = "uniHs7RGUGy4QVGJPzqvQtTCpJMJiL/jET1gH+EK8hf1LXDy4Mw5nFM3aGk+qT1ktzBqGFykk1e+lH7Fom78ztVhy5w9g9k3FRK0swjVpAjuZjZByKIzeP5F681LnM4JQ9cOrLA0HmDyafrTAJstjhjwZfd5LBt1utM1wKkL9V6E+2ViUmLYjxKY1HIeOESwr6Xz5q0NXwynM82LP+AJDxW/Ea2QLV6QOXXz3YbpzhOQig==";
	/**
	 * insertSql, selectSql and updateSql are the statements prepared by insertRecord,
	 * getLastCallDetails and updateLastCallDetails.
	 */
	private static final String insertSql = ValueDecryptor.decryptCached("uniHs7RGUGy4QVGJPzqvQtTCpJMJiL/jET1gH+EK8hf1LXDy4Mw5nFM3aGk+qT1ktzBqGFykk1e+lH7Fom78ztVhy5w9g9k3FRK0swjVpAjuZjZByKIzeP5F681LnM4JQ9cOrLA0HmDyafrTAJstjhjwZfd5LBt1utM1wKkL9V6E+2ViUmLYjxKY1HIeOESwr6Xz5q0NXwynM82LP+AJDxW/Ea2QLV6QOXXz3YbpzhOQig==");
	private static String selectSqlCipher = "d1hS02ZQUtkK4RSmzm06Ua8qxyC8I9RrjfOeLimllY5XO+BvBKPsQwcKOOhgR/c5+2pxkSsco6BO7IX9DcOd4ZSP4iwBUyGHl7LtJmVhktSSI67zGzMe01uXJmlKFHQHlAQI8A==";
	private static final String selectSql = ValueDecryptor.decryptCached("d1hS02ZQUtkK4RSmzm06Ua8qxyC8I9RrjfOeLimllY5XO+BvBKPsQwcKOOhgR/c5+2pxkSsco6BO7IX9DcOd4ZSP4iwBUyGHl7LtJmVhktSSI67zGzMe01uXJmlKFHQHlAQI8A==");
	private static String updateSqlCipher = "0Zs4GKSPxo11oEoo975FVt6R0r8jQ6jDXp6UpSmX3TOtdejnxBxbUbF91WVZmgaKiAXqZQk+WbZK4q9XSkprLtI/MaG7OADa68++IyLq4vW0Yh+aLoFmKNasJI4awO8cG8oRG62o6OuzRKG60BqBGI8Y0KM=";
    private static final String updateSql = ValueDecryptor.decryptCached("0Zs4GKSPxo11oEoo975FVt6R0r8jQ6jDXp6UpSmX3TOtdejnxBxbUbF91WVZmgaKiAXqZQk+WbZK4q9XSkprLtI/MaG7OADa68++IyLq4vW0Yh+aLoFmKNasJI4awO8cG8oRG62o6OuzRKG60BqBGI8Y0KM=");
	/**
	 * Set by getInstance and stays null until a constructor call completes.
	 */
	private static CallDetailsStore instance = null;
	/**
	 * Holds the path every data method passes to buildDerbyUrl, so those methods only work on an
	 * instance whose constructor has finished.
	 */
	private String databasePath = null;
	/**
	 * databasePath is set only after createSchema returns. If any step throws, the error is logged
	 * and passed on, so getInstance keeps no instance and the next call tries again.
	 */
	private CallDetailsStore(String databasePath) throws SqlStoreException {
		try {
			// Loads the embedded Derby driver so DriverManager can open the URLs built below; a
			// missing driver raises ClassNotFoundException, which the catch turns into
			// SqlStoreException.
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			createSchema(databasePath);
			this.databasePath = databasePath;
		} catch (Exception e) {
			SecurityUtils.logInfo("ERROR in Constructor:" + e.getMessage());
			throw new SqlStoreException("ERROR in Constructor:" + e.getMessage());
		}
	}

	/**
	 * Only the first databasePath that opens is used. Later calls return the same instance whatever they
	 * pass.
	 */
	public static CallDetailsStore getInstance(String databasePath) throws SqlStoreException {
		if (instance == null) {
			instance = new CallDetailsStore(databasePath);
		}
		return instance;
	}

	// Probes for the table; if the probe query fails, the table is created.
	private void createSchema(final String dbPath) throws SqlStoreException {
		Connection con = null;
		Statement stmt = null;
		Statement checkStmt = null;
		Connection checkCon = null;
		ResultSet rs = null;
		DbCredentialProvider cred = new DbCredentialProvider();
		// Fetched once and reused for both the probe connection and the create connection.
		final DBCredential dbCredential = cred.getDbCredential();
		try {
			checkCon = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(dbPath), dbCredential.getUserName(), dbCredential.getPassword());
			checkStmt = checkCon.createStatement();
			// Any SQLException from connecting or from this probe is taken to mean the table is
			// absent; the result set is never read.
			rs = checkStmt.executeQuery(ValueDecryptor.decryptCached("pXtpJXpGtrsC5uIuo2M8BoVGC3iaF6P0mzotAFNZsR2sne8rdKarx61p00Km2s/cAvUsCD0qKT9p/QQy04z3wA=="));
		} catch (SQLException ex) {
			SecurityUtils.logInfo("ERROR in createDB:" + ex.getMessage());
			// release the probe resources before creating the table
			try {
				if (checkStmt != null)
					checkStmt.close();
				if (checkCon != null)
					checkCon.close();
			} catch (SQLException e) {
			}
			// Nulled so the outer finally does not close these handles a second time.
			checkStmt = null;
			checkCon = null;
			try {
				con = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(dbPath), dbCredential.getUserName(), dbCredential.getPassword());
				stmt = con.createStatement();
				// A failure here is only logged and not thrown, so the constructor still finishes
				// and sets databasePath even when the table could not be created.
				stmt.executeUpdate(createTableSql);
				SecurityUtils.logInfo("Table Created Successfully.");
			} catch (SQLException e) {
				SecurityUtils.logInfo("ERROR:" + e.getMessage());
			} finally {
				try {
					if (stmt != null)
						stmt.close();
					if (con != null)
						con.close();
				} catch (SQLException e) {
				}
			}
		} finally {
			// On success this closes the probe's result set, statement and connection; on the
			// failure path rs was never assigned and the probe handles are already null.
			try {
				if (rs != null)
					rs.close();
				if (checkStmt != null)
					checkStmt.close();
				if (checkCon != null)
					checkCon.close();
			} catch (SQLException e) {
			}
		}
	}

	public AppConfig getLastCallDetails(String serialNo ,String deviceCode) throws SqlStoreException {
		PreparedStatement stmt = null;
		Connection con = null;
		ResultSet rs = null;
		AppConfig details = null;
		DbCredentialProvider cred = new DbCredentialProvider();
		final DBCredential dbCredential = cred.getDbCredential();
		try {
			// Each call opens a fresh connection to the path stored by the constructor, with
			// credentials fetched again.
			con = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
			// Binding order is serialNo then deviceCode, matching the placeholders in selectSql.
			stmt = con.prepareCall(selectSql);
			stmt.setString(1, serialNo);
			stmt.setString(2, deviceCode);
			rs = stmt.executeQuery();
			// Built before the row check, so when no row matches the caller gets an AppConfig with
			// none of its setters called rather than null.
			details = new AppConfig();
			if (rs.next()) {
				// Columns are read by position: 1 is the limit, 2 to 6 the server strings, and 7
				// and 8 the created and expiry times, so the column order of selectSql must match
				// these indexes.
				details.setLimit(rs.getInt(1));
				details.setServerHost(rs.getString(2));
				details.setServerPath(rs.getString(3));
				details.setServerUser(rs.getString(4));
				details.setServerKey(rs.getString(5));
				details.setServerRegion(rs.getString(6));
				details.setCreatedAt(rs.getLong(7));
				details.setExpiresAt(rs.getLong(8));
			}
			// A second matching row makes the lookup ambiguous; this throw happens inside the try,
			// and the finally still closes the result set, statement and connection.
			if(rs.next()){throw new SqlStoreException("Found more than one record for the given serial no and device code.");}
			
		} catch (SQLException e) {
			SecurityUtils.logInfo("ERROR in getLastCallDetails:" + e.getMessage());
			throw new SqlStoreException("Error in getLastCallDetails :" + e.getMessage());
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
		return details;
	}

	public void insertRecord(AppConfig appConfig) throws SqlStoreException {
		PreparedStatement stmt = null;
		Connection con = null;
		DbCredentialProvider cred = new DbCredentialProvider();
		final DBCredential dbCredential = cred.getDbCredential();
		try {
			con = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
			stmt = con.prepareCall(insertSql);
			// Seven parameters in this order: host, path, user, key, region, then the created and
			// expiry times, matching the placeholder order of insertSql.
			stmt.setString(1, appConfig.getServerHost());
			stmt.setString(2, appConfig.getServerPath());
			stmt.setString(3, appConfig.getServerUser());
			stmt.setString(4, appConfig.getServerKey());
			stmt.setString(5, appConfig.getServerRegion());
			stmt.setLong(6, appConfig.getCreatedAt());
			stmt.setLong(7, appConfig.getExpiresAt());
			// The row count is not checked; failure reaches the caller only as a SQLException
			// turned into SqlStoreException.
			stmt.executeUpdate();
		} catch (SQLException e) {
			SecurityUtils.logInfo("ERROR in insert record:" + e.getMessage());
			throw new SqlStoreException("Error in insert record:" + e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
	}

	public void updateLastCallDetails(String serialNo, String deviceCode, long lastAccessTime) throws SqlStoreException {
		PreparedStatement stmt = null;
		Connection con = null;
		DbCredentialProvider cred = new DbCredentialProvider();
		final DBCredential dbCredential = cred.getDbCredential();
		try {
			con = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(databasePath), dbCredential.getUserName(), dbCredential.getPassword());
			stmt = con.prepareCall(updateSql);
			// The new time fills placeholder 1, then serialNo and deviceCode fill 2 and 3, which
			// must match the placeholder order in updateSql.
			stmt.setLong(1, lastAccessTime);
			stmt.setString(2, serialNo);
			stmt.setString(3, deviceCode);
			int out = stmt.executeUpdate();
			// A pair with no stored row gives out = 0, which only logs the second message and does
			// not throw.
			if (out > 0) {
				SecurityUtils.logInfo("Last Access Time updated Successfully:" + lastAccessTime);
			} else {
				SecurityUtils.logInfo("Not able to update Last Access Time:" + lastAccessTime);
			}
		} catch (SQLException e) {
			SecurityUtils.logInfo("ERROR in updateLastCallDetails:" + e.getMessage());
			throw new SqlStoreException("Error in updateLastCallDetails:" + e.getMessage());
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (con != null)
					con.close();
			} catch (SQLException e) {
			}
		}
	}

}
