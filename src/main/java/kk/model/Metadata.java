/*
 * Serializable holder whose field names differ from their use, as the class comment maps them.
 * Callers read the link with getChecksum and the image path with getVersion. enabled starts false,
 * so an item is not marked new unless it is set.
 */
package kk.model;

import java.io.Serializable;

/**
 * One notification: name = title, source = description, checksum = link, version = image path,
 * enabled = shown as new.
 */
public class Metadata implements Serializable {
    private String name;
    private String source;
    private String checksum;
    private String version;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
