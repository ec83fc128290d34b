package app.alarm.model;

import android.net.Uri;

/**
 * Name and sound Uri pair. The empty constructor leaves both null.
 */
public class RingtoneItem {
	public String name;
	public Uri uri;

	public RingtoneItem() {
	}

	public RingtoneItem(String name, Uri uri) {
		this.name = name;
		this.uri = uri;
	}
}
