/*
 * Serializable carrier of public fields with no logic; items starts null, not empty.
 */
package kk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The configuration backup: the locked files, the password (title) and the recovery mail (url).
 */
public class Section implements Serializable {
    public ArrayList<LockedFileRecord> items;
    public String title;
    public String url;
}
