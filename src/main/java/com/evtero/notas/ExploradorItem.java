package com.evtero.notas;

/**
 * One row of the file browsers: a file, a folder ("Folder") or the way up ("Parent Directory").
 * Lists of them sort by name, ignoring case.
 */
public class ExploradorItem implements Comparable<ExploradorItem> {

	private final String name;
	private final String data;
	private final String path;
	private boolean checked;

	public ExploradorItem(String name, String data, String path) {
		this.name = name;
		this.data = data;
		this.path = path;
	}

	public String getName() {
		return name;
	}

	public String getData() {
		return data;
	}

	public String getPath() {
		return path;
	}

	public boolean getChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public int compareTo(ExploradorItem o) {
		return name.toLowerCase().compareTo(o.getName().toLowerCase());
	}
}
