/*
 * Shows a themed dialog with a message and one button. The setters only store values, and onCreate
 * copies them into the layout views when the dialog is first shown, so call the setters before
 * show().
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/** Message dialog with one button; the button closes the dialog before its listener runs. */
public class CompanionUtilAlertDialog extends Dialog {

	private String mMessage;
	private String mPositiveText;
	private View.OnClickListener mPositiveListener;

	public CompanionUtilAlertDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog);

		((TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_message_text)).setText(mMessage);
		Button pb = (Button) findViewById(R.id.com_ralverio_companionutil_id_alert_positive_button);
		pb.setText(mPositiveText);
		pb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismissing first means the dialog is already closing when the listener runs, so
				// a listener that opens another dialog or ends the activity leaves nothing of this
				// one on screen.
				dismiss();
				mPositiveListener.onClick(v);
			}
		});
	}

	public CompanionUtilAlertDialog setMessage(String str) {
		mMessage = str;
		return this;
	}

	public CompanionUtilAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		mPositiveText = text;
		mPositiveListener = listener;
		return this;
	}
}
