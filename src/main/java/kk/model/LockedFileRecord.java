/*
 * Plain serializable record with one public string field per column, all null until assigned; even
 * size and duration are kept as text.
 */
package kk.model;

import java.io.Serializable;

/**
 * One row of the lockedfiles table.
 */
public class LockedFileRecord implements Serializable {
    public String fileId;
    public String filePath;
    public String fileName;
    public String thumbnailPath;
    public String duration;
    public String fileSize;
    public String type;
}
