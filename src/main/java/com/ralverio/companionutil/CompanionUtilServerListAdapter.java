package com.ralverio.companionutil;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** The discovered consoles, one column layout each, showing CompanionUtilServerData.toString(). */
class CompanionUtilServerListAdapter extends ArrayAdapter<CompanionUtilServerData> {
	CompanionUtilServerListAdapter(Context context, int resource, List<CompanionUtilServerData> list) {
		super(context, resource, list);
	}
}
