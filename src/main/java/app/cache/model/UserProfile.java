/*
 * Plain mutable bean for a user's contact details, location labels, a token and nonce pair, a
 * status code, a last-login time and a retry count; every setter stores its argument unchanged and
 * every getter returns it, with no validation or derived state.
 */
package app.cache.model;

public class UserProfile {

    /**
     * String fields default to null until set, so reading an unset profile gives null, not an
     * empty string.
     */
    private String name;
    private String email;
    private String phone;
    private String address;
    private String city;
    private String country;
    private String token;
    private String nonce;
    private String zone;
    private String region;
    /**
     * The numeric fields default to 0; nothing bounds status or retryCount, so negative values are
     * stored as given.
     */
    private int status;
    private long lastLogin;
    private int retryCount;
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public void setLastLogin(long lastLogin) { this.lastLogin = lastLogin; }
    public void setName(String name) { this.name = name; }
    public String getName() { return name; }
    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }

    public void setEmail(String email) { this.email = email; }
    public String getEmail() { return email; }

    public void setPhone(String phone) { this.phone = phone; }
    public String getPhone() { return phone; }

    public void setAddress(String address) { this.address = address; }
    public String getAddress() { return address; }

    public void setCity(String city) { this.city = city; }
    public String getCity() { return city; }

    public void setCountry(String country) { this.country = country; }
    public String getCountry() { return country; }

    public void setToken(String token) { this.token = token; }
    public long getLastLogin() { return lastLogin; }
    public void setNonce(String nonce) { this.nonce = nonce; }
    public String getToken() { return token; }

    public void setRegion(String region) { this.region = region; }
    public String getNonce() { return nonce; }
    public void setZone(String zone) { this.zone = zone; }
    public int getRetryCount() { return retryCount; }
    public String getRegion() { return region; }
    public String getZone() { return zone; }
}
