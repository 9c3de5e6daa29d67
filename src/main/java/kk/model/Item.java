/*
 * Serializable value holder for one row of the file lists, with a selected flag for multi-select.
 * Identity rests on url and title only: detail, cover, tag, label and selected take no part. A
 * selected and an unselected copy of the same file are therefore equal and hash alike, so they are
 * treated as one file in sets and lookups.
 */
package kk.model;

import java.io.Serializable;

/**
 * One file in a list screen. The screens decide what each field holds: for files on storage the
 * title is the path, the detail the name, the tag the size and the label a video's duration; for
 * locked files the url is the file id and the title the folder.
 */
public class Item implements Serializable {
    private String url;
    private String title;
    private String detail;
    private String cover;
    private String tag;
    private String label;
    private boolean selected;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getCover() {
        return cover;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Two items stand for the same file when their url (a locked file's id) and title agree. */
    @Override
    public boolean equals(Object o) {
        // String.valueOf turns a null field into text, so items with null fields compare without
        // throwing.
        return o instanceof Item && String.valueOf(url).equals(String.valueOf(((Item) o).url))
                && String.valueOf(title).equals(String.valueOf(((Item) o).title));
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal items get equal hashes; for example url a
        // and title b give 97 * 31 + 98 = 3105.
        return String.valueOf(url).hashCode() * 31 + String.valueOf(title).hashCode();
    }
}
