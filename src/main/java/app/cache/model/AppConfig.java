/*
 * Holds server connection settings and two time values as a plain mutable bean; every getter
 * returns what its matching setter last stored, with no checks or derived values.
 */
package app.cache.model;

public class AppConfig {

    /**
     * All five strings start as null and stay null until set; nothing here rejects null or empty
     * values.
     */
    private String serverHost;
    private String serverPath;
    private String serverUser;
    private String serverKey;
    private String serverRegion;
    /**
     * Both times default to 0 and are kept as given; nothing requires expiresAt to be later than
     * createdAt.
     */
    private long createdAt;
    private long expiresAt;
    public String getServerHost() { return serverHost; }
    public void setServerHost(String serverHost) { this.serverHost = serverHost; }
    public String getServerPath() { return serverPath; }

    // Not stored.
    public void setLimit(int limit) {}
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }

    public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }
    public void setServerPath(String serverPath) { this.serverPath = serverPath; }
    public String getServerUser() { return serverUser; }

    public void setServerUser(String serverUser) { this.serverUser = serverUser; }
    public String getServerKey() { return serverKey; }
    public void setServerKey(String serverKey) { this.serverKey = serverKey; }
    public String getServerRegion() { return serverRegion; }
    public void setServerRegion(String serverRegion) { this.serverRegion = serverRegion; }

    public long getCreatedAt() {return createdAt;}
    public long getExpiresAt() { return expiresAt;}
}
