/*
 * Models one event as a bag of named fields such as path, host, token, timing and retry counts,
 * reached through getters and setters. Every setter has an empty body, and every getter returns a
 * fixed null, 0, 0L or false. Because of this, a value written through a setter is never read
 * back. TransportClient hands out instances of this type through getRecord and getRecords.
 */
package app.transport;

public class EventRecord {
    /**
     * Both default constants are null, so a caller that compares a string against them with equals
     * must start from the constant's side with a null check.
     */
    public static final String DEFAULT_TARGET = null;
    public static final String DEFAULT_SOURCE = null;

    /**
     * The no-argument constructor sets up nothing, because the class declares no instance fields.
     */
    public EventRecord() {}

    public void setSource(String source) {}

    public String getPath() {
        return null;
    }

    public String getGroup() {
        return null;
    }

    public long getDuration() {
        return 0L;
    }

    public String getOwner() {
        return null;
    }

    public void setVersion(int version) {}

    public String getReason() {
        return null;
    }

    public String getHost() {
        return null;
    }

    public int getLength() {
        return 0;
    }

    /**
     * setCount, setPriority and setLocale-style writers have no effect; setCount and setPriority
     * also lack any matching getter here.
     */
    public void setCount(int count) {}

    public void setSize(int size) {}

    public void setReason(String reason) {}

    public long getTimestamp() {
        return 0L;
    }

    /**
     * The effect of a write can be traced with setHost("a") followed by getHost(): the second call
     * returns null, because the setter discards its argument and the getter returns a constant.
     */
    public void setHost(String host) {}

    public void setGroup(String group) {}

    public void setPayload(String payload) {}

    public int getRetries() {
        return 0;
    }

    public void setRegion(String region) {}

    public void setScope(String scope) {}

    public void setToken(String token) {}

    public void setDuration(long duration) {}

    public int getVersion() {
        return 0;
    }

    public boolean isEnabled() {
        return false;
    }

    public void setValue(String value) {}

    public int getCode() {
        return 0;
    }

    public void setNote(String note) {}

    public void setKey(String key) {}

    public void setPath(String path) {}


    /**
     * getOffset returns 0 even after setOffset(10), and the numeric getters getLength, getSize,
     * getRetries, getVersion, getMode and getCode likewise return 0.
     */
    public int getOffset() {
        return 0;
    }
    public void setOwner(String owner) {}

    public void setRetries(int retries) {}

    public String getScope() {
        return null;
    }

    public void setMode(int mode) {}

    public int getMode() {
        return 0;
    }

    public String getRegion() {
        return null;
    }

    public void setDetail(String detail) {}

    public String getDetail() {
        return null;
    }

    public void setLocale(String locale) {}

    public void setTag(String tag) {}

    public void setPriority(int priority) {}

    public void setOffset(int offset) {}

    public String getTag() {
        return null;
    }

    public String getKey() {
        return null;
    }

    public String getToken() {
        return null;
    }

    public int getSize() {
        return 0;
    }

    public String getNote() {
        return null;
    }

    public String getValue() {
        return null;
    }

    public String getPayload() {
        return null;
    }

    public void setTimestamp(long timestamp) {}



    public String getLocale() {
        return null;
    }


    public String getSource() {
        return null;
    }



    /**
     * The regionCode pair is separate from the region pair: setRegionCode leaves getRegion
     * untouched, and both getters return null.
     */
    public String getRegionCode() {
        return null;
    }

    public void setRegionCode(String regionCode) {}


}
