/*
 * Keeps rows in an embedded Derby database through a lazily created single instance whose
 * constructor first makes sure the table exists. Each insert, delete and read then opens its own
 * connection with credentials fetched from DbCredentialProvider, runs one statement and closes
 * everything in a finally block. SQL text comes from encrypted constants passed to
 * ValueDecryptor.decryptCached when the class loads. insertEvent binds UserProfile fields as
 * thirteen call parameters, and getAllEvents reads at most fifty rows back into UserProfile
 * objects that callers can hand to deleteEvents by ID.
 */
package app.cache.store;

import com.soldevia.rdm.security.impl.ValueDecryptor;
import com.soldevia.rdm.security.impl.SecurityUtils;
import com.soldevia.rdm.security.models.DBCredential;
import app.cache.model.UserProfile;
import app.crypto.error.SqlStoreException;
import app.keystore.DbCredentialProvider;
import lombok.SneakyThrows;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** A class for handling Derby-based storage of Device Events */
public class DeviceEventDb {

  /**
   * Decrypted once at class load; createTable runs it only when the probe query throws.
   */
  private static final String createTableSql = ValueDecryptor.decryptCached(
          "D7iU4tDz4HRF6clQLs8v03td03Bvr8KA4NxUz4MIfAKf4W3m3D5hpD5tEMmcV3NDADWSt3xn9qVJqrLksRc4tRJs5vLjRxIQvMagiw8rtKKOvVmWtS3NScC82GXmErdRwGsmmFQLzj3WvtpnVsiroR7R6TRF1NR4cGZYK1EsRynElqQcjNjanLRyz2TVXRTC/3as2SyzVq2dKsa/9n5QrmNcT+bIBRAxNw1lOYp1/LHCtYagEz5mcjuhz5o/+5fzusV3/"
                  + "/xCqWfjIfznCxKt8G33uRKpaxYz13NXRUaaL9thDGlA60BUGBpNH0ihSKo31iLCBTzqUlsuN2z9ncxLz0sb2LSrcD8SR++FfJ5D4oIxUmECmIRl4mSY/iAE6t9WKGlu0XXqyDjXNwW8sh5OobsWb57/eNp/1FtDfljECZDStVRjaVn/wVyXQpQBK5D4QTYUQpIQo7ew1SzbLCPCqj1utJ9Bw+nXOnB8fS0XmI3DfowgLEIFMKVZbFpaI"
                  + "/V+9r+bpTsJPQbsxFcj8Tu8KJPKpzizby2Tn8taWIRNS1ELjyfCKj2CWjr9hY1wH/cBNbZ2WN69f7c+NuRA/vsdjO312BDIhWI+U/Z3c99FPSP/2LnNYQlD7tlWs4uGI0SHaw==");

  /**
   * Not final, but it is read only by the initializer of insertEventCall, so reassigning it later
   * does not change the statement used.
   */
  private static String encodedText = "z+8B757DMghNv4RENcmEoX7ko6WARdJQjf8k11oIka33Hc/4GL2pdXSKfT4ssb9ggINcWQ0M/AeIuw+9oD4+No7GVxLJfZThrUaY+4GwK466KJ6o5UvxJq5Mt+W4AGASx578kjJoIn8tEs0AGwxJESMJ4aUcMECzZR3jwcvp4BWVSIcXFZGx0K+nzBUXNChB0J2nGbKXbOXzqApIRc2uCQbMeGL/TP5UWqmjElJPsIDHtKHcDgK2pp"
          + "hY74v9C6c+OYUThjuASvJ8Es2wtoVebz4oRk3l8v0i/u/NOzrzGnsy2ElDaaAPZxpYaaxkzgixsr+59mJbUjiNxUumrT5nwCxF/iBiIr0uXXG7L/HvIQFBIFXCZgAO";

  /**
   * The call text must take thirteen parameters in exactly the order insertEvent binds them.
   */
  private static final String insertEventCall = ValueDecryptor.decryptCached(encodedText);


  /**
   * Read only by the initializer of selectAllSql, so later reassignment has no effect.
   */
  private static String encodedSelectPrefix = "F7aI8iN1iafJDEOlj9XQc9H49Z295kZo3iq3030k65PEJvwYOirsftPoYf3zMZor+wVFJFYzkqCrxyrLQfZXXzs=";

  /**
   * The decrypted prefix is joined directly with "ID ASC", so it must end where that ordering text
   * fits. Rows therefore come back in ascending ID order.
   */
  private static final String selectAllSql =
          ValueDecryptor.decryptCached(encodedSelectPrefix)
          + "ID ASC";




  /**
   * Set by the first getInstance call that opens the store. Later calls return the same object and
   * ignore their databasePath argument.
   */
  private static DeviceEventDb instance = null;
  /**
   * Set only after createTable returns; every later operation builds its Derby URL from it.
   */
  private String databasePath = null;

  /**
   * Any failure, including a missing Derby driver, is logged and passed on, so getInstance keeps
   * no instance and the next call tries again.
   */
  private DeviceEventDb(String dbPath) throws SqlStoreException {
    try {
      // Loads the embedded Derby driver so DriverManager can resolve the URL built by
      // SecurityUtils.buildDerbyUrl.
      Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
      createTable(dbPath);
      databasePath = dbPath;
    } catch (Exception ex) {
      SecurityUtils.logInfo("ERROR in Constructor:" + ex.getMessage());
      throw new SqlStoreException("ERROR in Constructor:" + ex.getMessage());
    }
  }

  public static DeviceEventDb getInstance(String databasePath) throws SqlStoreException {
    if (instance == null) {
      instance = new DeviceEventDb(databasePath);
    }
    return instance;
  }

  /**
   * Uses a probe query to test for the table: success returns early, while an SQLException is
   * taken to mean the table is absent and leads to the create step. Create failures are only
   * logged, so the constructor still completes and sets databasePath.
   */
  private void createTable(String dbPath) throws SqlStoreException {
    DBCredential dbCredential = new DbCredentialProvider().getDbCredential();
    //Create Table if not exists
    Connection conn = null;
    Statement stmt = null;
    try {

      conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(dbPath),
              dbCredential.getUserName(),
              dbCredential.getPassword());
      stmt = conn.createStatement();
      // Only whether this query throws matters; its rows are never read.
      ResultSet rs = stmt.executeQuery(ValueDecryptor.decryptCached("jJwIiqIjdv35CRAb5wgXnE8BxOBieNC603gT1pAHwqLEw5jo9ZYS9fAJnpdxDOCJY8mV53wziQ=="));
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ignored) {
      }
      // The finally block still runs after this return and closes stmt and conn again; JDBC treats
      // closing an already closed object as a no-op.
      return;
    } catch (SQLException e) {
      SecurityUtils.logInfo("ERROR in createDB:" + e.getMessage());
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ignored) {
      }
    }

    // Reached only when the probe threw; a fresh connection is needed because the finally above
    // closed the first one.
    try {
      conn = DriverManager.getConnection(SecurityUtils.buildDerbyUrl(dbPath),
              dbCredential.getUserName(),
              dbCredential.getPassword());
      stmt = conn.createStatement();
      stmt.executeUpdate(createTableSql);
      SecurityUtils.logInfo("Table Created Successfully.");
    } catch (SQLException e) {
      // Swallowed, so later operations may run against a table that was not created.
      SecurityUtils.logInfo("ERROR:" + e.getMessage());
    } finally {
      try {
        if (stmt != null) {
          stmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ignored) {
      }
    }
  }

  /**
   * SQLException is logged and rethrown as SqlStoreException. Other checked exceptions pass
   * through undeclared.
   */
  @SneakyThrows
  public void insertEvent(UserProfile event) {
    Connection conn = null;
    PreparedStatement pstmt = null;
    try {
      // Credentials are fetched again on every call rather than kept on the instance.
      DBCredential dbCredential = new DbCredentialProvider().getDbCredential();
      conn = DriverManager.getConnection(
              SecurityUtils.buildDerbyUrl(databasePath),
              dbCredential.getUserName(),
              dbCredential.getPassword());
      // prepareCall returns a CallableStatement, used here through its PreparedStatement
      // supertype.
      pstmt = conn.prepareCall(insertEventCall);
      pstmt.setString(1, event.getName());
      pstmt.setString(2, event.getEmail());
      pstmt.setString(3, event.getPhone());
      pstmt.setString(4, event.getAddress());
      pstmt.setString(5, event.getCity());
      pstmt.setString(6, event.getCountry());
      // lastLogin goes in as a long at position 7 and retryCount at position 10. Position 13 is
      // the wall-clock time in milliseconds at insert, not a profile field.
      pstmt.setLong(7, event.getLastLogin());
      pstmt.setString(8, event.getToken());
      pstmt.setString(9, event.getNonce());
      pstmt.setLong(10, event.getRetryCount());
      pstmt.setString(11, event.getRegion());
      pstmt.setString(12, event.getZone());
      pstmt.setLong(13, System.currentTimeMillis());
      pstmt.executeUpdate();
    } catch (SQLException e) {
      SecurityUtils.logInfo("ERROR in insert record:" + e.getMessage());
      throw new SqlStoreException("ERROR in insert record:" + e.getMessage());
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ignored) {
      }
    }
  }

  public void deleteEvents(int[] ids) throws SqlStoreException {
    // Returns before opening a connection when sizeOf reports no elements.
    if (SecurityUtils.sizeOf(ids) == 0) {
      return;
    }
    Connection conn = null;
    CallableStatement pstmt = null;
    try {
      DBCredential dbCredential = new DbCredentialProvider().getDbCredential();
      conn = DriverManager.getConnection(
              SecurityUtils.buildDerbyUrl(databasePath),
              dbCredential.getUserName(),
              dbCredential.getPassword());

      // Builds the comma-separated ID list: for ids {3, 7, 12} a comma is added only once the
      // builder is non-empty, giving "3,7,12" with no leading comma.
      StringBuilder idList = new StringBuilder();
      for (int id : ids) {
        if (SecurityUtils.trimmedLength(idList.toString()) > 0) {
          idList.append(",");
        }
        idList.append(id);
      }
      SecurityUtils.logInfo(
              "Deleting Device Events IDs:" + idList.toString());
      // The decrypted prefix is followed by the ID list and a closing parenthesis. Since ids are
      // ints, the appended text holds only digits, minus signs and commas.
      StringBuilder deleteCommand = new StringBuilder(ValueDecryptor.decryptCached("8QxglkokAFmvwBAzFh8EjtHU5GRSocpKxC2RGcMckjRicRrQwDzQAYqqc0B+MFXa373FEdjMc96qH9JDD1Vf87E0CQ=="));
      deleteCommand.append(idList).append(")");
      pstmt = conn.prepareCall(deleteCommand.toString());
      // A zero update count is only logged, so deleting IDs that no longer exist is not an error.
      if (pstmt.executeUpdate() > 0) {
        SecurityUtils.logInfo(
                "Value deleted Successfully from deviceEvents table : "
                        + idList.toString());
      } else {
        SecurityUtils.logInfo(
                "Not able to delete value from deviceEvents table : "
                        + idList.toString());
      }
    } catch (SQLException e) {
      SecurityUtils.logError(
              "Error in deleting  deviceEvents : " + e.getMessage(), e);
      throw new SqlStoreException(
              "Error in deleting  deviceEvents : " + e.getMessage());
    } finally {
      try {
        if (pstmt != null) {
          pstmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ignored) {
      }
    }

  }

  public UserProfile[] getAllEvents() throws SqlStoreException {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    Connection conn = null;
    try {
      DBCredential dbCredential = new DbCredentialProvider().getDbCredential();
      conn = DriverManager.getConnection(
              SecurityUtils.buildDerbyUrl(databasePath),
              dbCredential.getUserName(),
              dbCredential.getPassword());
      pstmt = conn.prepareCall(selectAllSql);
      // Caps each call at 50 rows; with ascending ID order the lowest 50 IDs come back, so
      // draining the table takes repeated read-then-delete rounds.
      pstmt.setMaxRows(Integer.valueOf("50"));
      rs = pstmt.executeQuery();
      List<UserProfile> events = new ArrayList<>();
      while (rs.next()) {
        UserProfile deviceEvent = new UserProfile();
        // ID goes into status, which insertEvent never binds, so status is only meaningful on
        // read. The remaining columns map to setters in the same order insertEvent binds their
        // getters, so both methods must change together.
        deviceEvent.setStatus(rs.getInt("ID"));
        deviceEvent.setName(rs.getString("MODEL_ID"));
        deviceEvent.setEmail(rs.getString("DEVICE_CODE"));
        deviceEvent.setPhone(rs.getString("EVENT_SOURCE"));
        deviceEvent.setAddress(rs.getString("EVENT_TYPE"));
        deviceEvent.setCity(rs.getString("EVENT_DATA"));
        deviceEvent.setCountry(rs.getString("ENCRYPTED_SESSION_KEY"));
        deviceEvent.setLastLogin(rs.getLong("EVENT_TIME_STAMP"));
        deviceEvent.setToken(rs.getString("GEOLOCATION"));
        deviceEvent.setNonce(rs.getString("SIGNATURE"));
        // PUBLIC_KEY_ID is read as a long and narrowed to int; values outside int range wrap.
        deviceEvent.setRetryCount((int) rs.getLong("PUBLIC_KEY_ID"));
        deviceEvent.setRegion(rs.getString("RD_SERVICE_VERSION"));
        deviceEvent.setZone(rs.getString("COMPLIANCE_LEVEL"));
        events.add(deviceEvent);
      }
      // An empty table yields a zero-length array, not null.
      return events.toArray(new UserProfile[0]);
    } catch (SQLException e) {
      SecurityUtils.logInfo("ERROR in getAllDeviceEvents:" + e.getMessage());
      throw new SqlStoreException("ERROR in getAllDeviceEvents:" + e.getMessage());
    } finally {
      try {
        if (rs != null) {
          rs.close();
        }
        if (pstmt != null) {
          pstmt.close();
        }
        if (conn != null) {
          conn.close();
        }
      } catch (SQLException ignored) {
      }
    }
  }

}
