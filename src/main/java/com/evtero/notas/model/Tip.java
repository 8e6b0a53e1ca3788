/*
 * Immutable entry: its title, text and icon are fixed by the constructor, and only getters read
 * them.
 */
package com.evtero.notas.model;

/**
 * One page of the tips pager.
 */
public class Tip {

    private final String title;
    private final String text;
    private final int icon;

    public Tip(String title, String text, int icon) {
        this.title = title;
        this.text = text;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getIcon() {
        return icon;
    }
}
