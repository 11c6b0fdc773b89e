package com.tornerex.kidharhai.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tornerex.kidharhai.R;

import java.util.List;

public class KidharHaiDialogs {

	/**
	 * One dialog listing every validation error, one per line.
	 */
	public static void showValidationErrorDialog(Context context, String header, List<String> errors) {
		StringBuilder message = new StringBuilder();
		for (String error : errors) {
			if (message.length() > 0) {
				message.append("\n");
			}
			message.append("\u2022 ").append(error);
		}
		showMessageDialog(context, header, message.toString());
	}

	public static void showMessageDialog(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(context.getResources().getString(R.string.btn_ok), null)
				.show();
	}

	/**
	 * A help text over the anchor that a tap dismisses. It is shown once the anchor is attached to
	 * a window, so it may be called while the anchor's screen is still being built.
	 */
	public static void showPopup(Context context, String text, final View anchor) {
		TextView txtPopup = new TextView(context);
		txtPopup.setText(text);
		txtPopup.setTextColor(Color.WHITE);
		txtPopup.setBackgroundColor(0xCC000000);
		int padding = KidharHaiUtils.convertToPixels(context, 12);
		txtPopup.setPadding(padding, padding, padding, padding);

		final PopupWindow popup = new PopupWindow(txtPopup, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);
		txtPopup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		anchor.post(new Runnable() {
			@Override
			public void run() {
				popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
			}
		});
	}
}
