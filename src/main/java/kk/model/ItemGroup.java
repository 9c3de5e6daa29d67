/*
 * Pairs a folder title with its list of items. setItems stores the caller's list itself, so later
 * changes to that list show through getItems.
 */
package kk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A folder of items.
 */
public class ItemGroup implements Serializable {
    private String title;
    private ArrayList<Item> items;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }
}
