/*
 * Plain mutable holder for one cache entry's key, value and timestamp, which
 * CacheStore.insertRecord reads through the three getters.
 */
package app.cache.model;

public class CacheRecord {

    private String key;
    private String value;
    /**
     * Defaults to 0 until set, and insertRecord then stores 0.
     */
    private long timestamp;

    public String getKey() { return key; }

    // Not stored.
    public void setId(int id) {}

    public void setKey(String key) { this.key = key; }

    public String getValue() { return value; }

    public void setValue(String value) { this.value = value; }

    public long getTimestamp() { return timestamp; }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
