/*
 * One key with its value and a changed flag, for a cache whose entries must be marked when they
 * differ from what was stored.
 */
package data;

/**
 * A cached number to name (or route) entry.
 */
public class CacheEntry {
    private String key = "", value = "";
    private boolean changed;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public boolean isChanged() { return changed; }
    public void setChanged(boolean changed) { this.changed = changed; }
}
