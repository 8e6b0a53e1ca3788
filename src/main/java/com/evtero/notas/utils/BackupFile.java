/*
 * Holds a backup's path, name and date, plus a selection flag that can change. The date is
 * formatted for display only when it is asked for.
 */
package com.evtero.notas.utils;

import java.text.DateFormat;
import java.util.Date;

/**
 * A backup found on the device. Lists of them sort newest first.
 */
public class BackupFile implements Comparable<BackupFile> {

    private final String path;
    private final String name;
    private final Date date;
    private boolean selected;

    public BackupFile(String path, String name, Date date) {
        this.path = path;
        this.name = name;
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getPrettyDate() {
        // Formats with the default locale's date-time style on every call.
        return DateFormat.getDateTimeInstance().format(date);
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int compareTo(BackupFile other) {
        // The order is reversed by comparing the other date to this one: when this date is later,
        // the result is negative, so this file comes first.
        return other.date.compareTo(date);
    }
}
