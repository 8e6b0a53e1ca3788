/*
 * Plain data holder for one list entry, filled and read only through its getters and setters. It
 * implements Serializable, and none of its fields is transient, so the UI flags selected and
 * checked are written out along with the stored data.
 */
package com.evtero.notas.model;

import java.io.Serializable;

/**
 * One row of a list: a note (type "n") or a folder (type "c").
 */
public class NNote implements Serializable {

    /**
     * A new instance starts with 0 for every int, null for every string and false for both flags
     * until a setter runs.
     */
    private int id;
    private int folder;
    private int order;
    private String title;
    private String text;
    private String type;
    private String date;
    private String kan;
    /**
     * The selected and checked flags are kept separately, so an entry can have either one set
     * without the other.
     */
    private boolean selected;
    private boolean checked;

    public NNote() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFolder() {
        return folder;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getKan() {
        return kan;
    }

    public void setKan(String kan) {
        this.kan = kan;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * This reads the checked flag, even though it is named getX rather than isX like isSelected.
     */
    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
