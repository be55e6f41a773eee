package com.lanvitix.Other;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanvitix.R;

/**
 * The app's message bar: a message and one button over the current activity's content.
 */
public class MessageBar {

	private static MessageBar instance;
	private View mBar;
	private TextView mMessage;
	private TextView mButton;

	public interface OnMessageClickListener {
		public void onMessageClick();
	}

	public static MessageBar getInstance(Activity activity) {
		if(instance == null) {
			instance = new MessageBar();
		}
		return instance;
	}

	/**
	 * Attaches the bar to the activity's content. inputType true puts it at the top of the screen,
	 * out of a soft keyboard's way; false at the bottom.
	 */
	public void init(Activity activity, boolean inputType) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		mBar = content.findViewById(R.id.messageBar);
		if(mBar == null) {
			mBar = activity.getLayoutInflater().inflate(R.layout.messagebar, content, false);
			content.addView(mBar);
		}
		mMessage = mBar.findViewById(R.id.mbMessage);
		mButton = mBar.findViewById(R.id.mbButton);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mBar.getLayoutParams();
		params.gravity = inputType ? Gravity.TOP : Gravity.BOTTOM;
		mBar.setLayoutParams(params);
	}

	/**
	 * Shows the message and the button; icon -1 means none. A click on the button hides the bar,
	 * then calls the listener when there is one.
	 */
	public void show(String message, String button, int icon, final OnMessageClickListener listener) {
		mMessage.setText(message);
		mMessage.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		mButton.setText(button);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBar.setVisibility(View.GONE);
				if(listener != null) {
					listener.onMessageClick();
				}
			}
		});
		mBar.setVisibility(View.VISIBLE);
		mBar.bringToFront();
	}
}
