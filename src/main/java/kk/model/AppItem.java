/*
 * Carries one entry of the app list between screens through Java serialization. Every field but
 * the icon survives that trip. The flags are plain booleans that start false.
 */
package kk.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

/**
 * One row of the app list. An item with a non-empty summary is a section header; enabled holds
 * "is a system app" and selected "is locked".
 */
public class AppItem implements Serializable {
    /**
     * Starts empty rather than null, so getName needs no null check unless setName(null) is
     * called.
     */
    private String name = "";
    private String description;
    private String path;
    private String summary;
    /**
     * transient because a Drawable is not serializable; after deserialization the icon is null and
     * has to be set again.
     */
    private transient Drawable icon;
    private boolean enabled;
    private boolean selected;
    private boolean locked;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isLocked() {
        return locked;
    }
}
