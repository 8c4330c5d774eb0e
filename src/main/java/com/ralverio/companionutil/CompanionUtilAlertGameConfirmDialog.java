/*
 * Builds a full-width confirmation dialog that shows a message, a game name and two buttons. The
 * setters only store values and return the dialog, so calls can be chained. onCreate runs on the
 * first show and copies those fields into the layout, so the setters must be called before
 * showing. Each button dismisses the dialog first and then calls its listener, if one was given.
 */
package com.ralverio.companionutil;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CompanionUtilAlertGameConfirmDialog extends Dialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A zero color is fully transparent, so only the layout's own background is drawn.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		setContentView(R.layout.com_ralverio_companionutil_layout_alert_dialog_game_confirm);
		// A zero value under the FLAG_DIM_BEHIND mask clears that flag, so the screen behind the
		// dialog is not darkened.
		getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,	WindowManager.LayoutParams.WRAP_CONTENT);

		// A null message leaves the layout's own text in place; the game name below works the same
		// way.
		if (mMessage != null) {
			TextView msg = (TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_message_text);
			msg.setText(mMessage);
		}

        if (mGameName != null) {
            TextView name = (TextView) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_game_name_text);
            name.setText(mGameName);
        }

		Button pb = (Button) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_positive_button);
		pb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mPositiveListener != null) {
					mPositiveListener.onClick(v);
				}
			}
		});
		
		pb = (Button) findViewById(R.id.com_ralverio_companionutil_id_alert_confirm_negative_button);
		pb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mNegativeListener != null) {
					mNegativeListener.onClick(v);
				}
			}
		});
	}

	public CompanionUtilAlertGameConfirmDialog(Context context) {
		super(context, android.R.style.Theme_Dialog);
	}

	public CompanionUtilAlertGameConfirmDialog setMessage(String str) {
		mMessage = str;
		return this;
	}

	 public CompanionUtilAlertGameConfirmDialog setGameName(String str) {
	        mGameName = str;
	        return this;
	    }
	 
	public CompanionUtilAlertGameConfirmDialog setPositiveButton(View.OnClickListener listener) {
		mPositiveListener = listener;
		return this;
	}

	public CompanionUtilAlertGameConfirmDialog setNegativeButton(View.OnClickListener listener) {
		mNegativeListener = listener;
		return this;
	}

	/**
	 * These fields stay null until the matching setter is called. A null listener means its button
	 * only dismisses the dialog.
	 */
	private String mMessage;
	private String mGameName;
	private View.OnClickListener mPositiveListener;
	private View.OnClickListener mNegativeListener;
}
