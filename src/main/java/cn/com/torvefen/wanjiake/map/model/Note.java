/*
 * Wraps a single text value, which stays null until set.
 */
package cn.com.torvefen.wanjiake.map.model;

public class Note {
    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    String text;
}
