/*
 * Lists the user's parents from the local database and lets the user add or remove one. The list,
 * adapter, context, progress dialog and selected parent are static so that static methods can
 * reach them. onCreateView must run first, because it sets context and lstParents. Removal runs
 * from a row's remove icon, which stores its Parent in selectedParent, through
 * showRemoveParentConfirmation to removeParent. removeParent calls the server, and on success it
 * deletes the parent locally, sends an SMS and refreshes the list.
 */
package com.tornerex.kidharhai.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornerex.kidharhai.KidharHaiActivity;
import com.tornerex.kidharhai.KidharHaiApplication;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.core.KidharHaiAPI;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.Parent;
import com.tornerex.kidharhai.utils.CustomException;
import com.tornerex.kidharhai.utils.KidharHaiSMSBuilder;

import java.util.List;
import java.util.Locale;

/**
 * This fragment helps in adding and removing parents
 * 
 */
public class ParentListFragment extends Fragment {

	/**
	 * Set to true when the add dialog opens and back to false at the end of every
	 * refreshParentList call.
	 */
	public static boolean refreshParentList = false;
	Button btnAddParent;
	static ListView lstParents;
	static ParentsAdapter parentsAdapter;
	static Context context;
	static ProgressDialog dialog;
	/**
	 * Holds the parent from the last tapped remove icon. removeParent and its callbacks read it,
	 * so it must be set before the confirmation is shown.
	 */
	static Parent selectedParent;

	public ParentListFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_parent_list,
				container, false);
		// The application context is kept for strings, the database and toasts. Dialogs use
		// KidharHaiActivity.activityContext instead, because a dialog window needs an activity.
		context = getActivity().getApplicationContext();
		lstParents = (ListView) rootView.findViewById(R.id.lst_parents);
		btnAddParent = (Button) rootView.findViewById(R.id.btn_add_parent);
		btnAddParent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				refreshParentList = true;
				KidharHaiActivity.addParentDialog = new AddParentDialog(getActivity(), false);
				KidharHaiActivity.addParentDialog.show();
			}
		});

		refreshParentList();
		return rootView;
	}

	/**
	 * Each call builds a fresh adapter from the database rows. When the table is empty, it adds a
	 * single placeholder parent instead.
	 */
	public static void refreshParentList() {
		List<Parent> listParents = DatabaseManager.getInstance(context)
				.getParents();
		parentsAdapter = new ParentsAdapter(context);

		if (listParents.size() > 0) {
			for (Parent parent : listParents) {
				parentsAdapter.add(parent);
			}
		} else {
			// Adding general message when no parents are found
			Parent parent = new Parent();
			// "-1" is the placeholder marker that ParentsAdapter.getView checks to show the "not
			// found" row.
			parent.setParentNumber("-1");
			parentsAdapter.add(parent);
		}
		lstParents.setAdapter(parentsAdapter);
		refreshParentList = false;
	}

	/**
	 * This function gives the confirmation from user while removing any parent
	 */
	static void showRemoveParentConfirmation() {

		final Dialog dialog = new Dialog(KidharHaiActivity.activityContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirmation);
		// The width is changed on the window attributes before show, so the dialog spans the
		// screen width.
		dialog.getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

		TextView txtMessage = (TextView) dialog
				.findViewById(R.id.txt_confirmation_message);
		txtMessage.setText(context.getResources().getString(
				R.string.dialog_remove_parent_message));
		TextView txtNote = (TextView) dialog
				.findViewById(R.id.txt_confirmation_note);
		txtNote.setText(context.getResources().getString(
				R.string.dialog_remove_parent_sms_note));

		Button btnPositive = (Button) dialog
				.findViewById(R.id.btn_confirmation_positive);
		btnPositive.setText(context.getResources().getString(R.string.btn_yes));
		btnPositive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The server request starts first and the confirmation closes right after.
				// Progress is shown by the separate ProgressDialog.
				removeParent();
				dialog.dismiss();
			}
		});

		Button btnNegative = (Button) dialog
				.findViewById(R.id.btn_confirmation_negative);
		btnNegative.setText(context.getResources().getString(R.string.btn_no));
		btnNegative.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * This function contacts the server to remove the selected parent from
	 * users' parent list. After parent is removed a SMS is sent to the
	 * removed parents' phone number
	 */
	private static void removeParent() {
		// The progress dialog is stored in the static field so both callbacks can dismiss it. It
		// is not cancelable, so the user waits for the server's answer.
		dialog = new ProgressDialog(KidharHaiActivity.activityContext);
		dialog.setMessage("Removing parent...");
		dialog.setCancelable(false);
		dialog.show();
		KidharHaiAPI.removeParent(context, selectedParent.getParentNumber(),
				new KidharHaiAPI.OnRemoveParentCallback() {

					@Override
					public void onSuccess(final String message) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						// Removing parent from database
						DatabaseManager dbManager = DatabaseManager
								.getInstance(context);
						// The order is local delete, then SMS, then refresh. The refresh therefore
						// no longer lists the removed parent, and removing the last one brings
						// back the placeholder row.
						dbManager.deleteParent(selectedParent);

						// Sending SMS to the removed parents' phone number
						KidharHaiSMSBuilder.sendParentRemovedSMS(context, selectedParent.getParentNumber());

						// Refreshing parent list
						refreshParentList();
					}

					@Override
					public void onFailure(final CustomException ce) {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						// The error text is lowercased with the default locale before the check.
						// It matches only if the api_login_error string is itself lower case. A
						// match wipes the data and restarts; any other error is shown as a toast.
						if (ce.getMessage()
								.toLowerCase(Locale.getDefault())
								.contains(
										context.getResources().getString(
												R.string.api_login_error))) {
							KidharHaiApplication.ClearDataAndStartFresh();
						} else {
							Toast.makeText(context, ce.getMessage(),
									Toast.LENGTH_SHORT).show();

						}
					}
				});
	}

	static class ParentsAdapter extends ArrayAdapter<Parent> {

		ViewHolderItem viewHolder;

		public ParentsAdapter(final Context context) {
			super(context, 0);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup viewGroupParent) {

			Parent parent = getItem(position);
			// A new holder and a new view are made on every call, and convertView is not reused.
			// This is because rows alternate between two layouts, the placeholder and a parent
			// row.
			viewHolder = new ViewHolderItem();
			View view;

			if (parent.getParentNumber().equals("-1")) {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.row_item_no_data_found, viewGroupParent, false);
				viewHolder.txtParentNumber = (TextView) view
						.findViewById(R.id.txt_no_data_found);
				viewHolder.txtParentNumber.setText(context.getResources()
						.getString(R.string.lbl_parent_not_found));
			} else {
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.row_parent, viewGroupParent, false);
				viewHolder.txtParentName = (TextView) view
						.findViewById(R.id.txt_parent_name);
				viewHolder.txtParentNumber = (TextView) view
						.findViewById(R.id.txt_parent_number);
				viewHolder.imgRemoveParent = (ImageView) view
						.findViewById(R.id.img_remove_parent);
				// An empty name hides the name view. Rows are not recycled here, so the VISIBLE
				// branch simply sets the default.
				if (parent.getParentName().equals("")) {
					viewHolder.txtParentName.setVisibility(View.GONE);
				} else {
					viewHolder.txtParentName.setVisibility(View.VISIBLE);
					viewHolder.txtParentName.setText("" + parent.getParentName());
				}
				viewHolder.txtParentNumber.setText(""
						+ parent.getParentNumber());

				// The Parent is carried in the icon's tag, so the shared click code knows which
				// row was tapped.
				viewHolder.imgRemoveParent.setTag(parent);
				viewHolder.imgRemoveParent.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						selectedParent = (Parent) v.getTag();
						showRemoveParentConfirmation();
					}
				});
			}
			return view;
		}
	}

	static class ViewHolderItem {
		TextView txtParentName;
		TextView txtParentNumber;
		ImageView imgRemoveParent;
	}
}
