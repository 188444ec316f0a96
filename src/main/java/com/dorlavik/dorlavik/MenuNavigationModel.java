/*
 * Plain mutable bean filled through its setters; image holds a drawable resource id that
 * MenuNavigationAdapter passes to setImageResource, and the array's length and elements become
 * that adapter's child count and child rows.
 */
package com.dorlavik.dorlavik;

import org.json.JSONArray;

/** One drawer menu entry; jsonArray holds its sub-entries (the merchants of the merchant entry). */
public class MenuNavigationModel {
    String id, title;
    int image, expand;
    JSONArray jsonArray;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public void setExpand(int expand) {
        this.expand = expand;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }
}
