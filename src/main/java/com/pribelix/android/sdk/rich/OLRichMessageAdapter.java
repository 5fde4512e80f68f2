package com.pribelix.android.sdk.rich;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the stored rich messages that a sync refreshes (RichMessageUtility.setArrayAdapter).
 */
public class OLRichMessageAdapter extends ArrayAdapter<RichMessage> {

	public OLRichMessageAdapter(Context context, int resource) {
		super(context, resource, new ArrayList<RichMessage>());
	}

	/**
	 * Replaces the shown messages; the caller notifies the change.
	 */
	public void refresh(List<RichMessage> richMessages) {
		setNotifyOnChange(false);
		clear();
		addAll(richMessages);
	}
}
