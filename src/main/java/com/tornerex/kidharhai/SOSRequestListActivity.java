/*
 * Lists stored SOS requests from DatabaseManager, newest data loaded on each fillList call.
 * Tapping a row opens SOSUserLocationActivity with that request's details. The row's remove icon,
 * or the clear-all button, opens a confirmation dialog. On yes, the dialog deletes one or all
 * requests and then reloads the list. An empty database yields a single placeholder request with
 * id -1, which renders as a "not found" row.
 */
package com.tornerex.kidharhai;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.SOSRequest;
import com.tornerex.kidharhai.utils.KidharHaiUtils;

import java.util.List;

public class SOSRequestListActivity extends ActionBarActivity {

	/**
	 * These codes choose both the dialog message and which delete runs when the user confirms.
	 */
	static final int CLEAR_SINGLE_SOS_REQUEST = 1;
	static final int CLEAR_ALL_SOS_REQUESTS = 2;
	
	ListView lvSOSRequests;
	SOSRequestAdapter sosRequestAdapter;
	Button btnClearAll;
	
	Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sos_request_list);

		context = this;

		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

		ab.setTitle(getResources().getString(R.string.title_sos_request));
		lvSOSRequests = (ListView)findViewById(R.id.lst_sos_request);
		btnClearAll = (Button)findViewById(R.id.btn_delete_sos_requests);
		
		btnClearAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for confirmation only when at least one request is stored. Otherwise it
				// shows a toast.
				if(DatabaseManager.getInstance(context).countSOSRequests() > 0){
					showClearSOSRequestConfirmation(null, CLEAR_ALL_SOS_REQUESTS);
				}else{
					Toast.makeText(context, 
							getResources().getString(R.string.lbl_sos_request_not_found), 
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		sosRequestAdapter = new SOSRequestAdapter(context);
		fillList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Reloads every request from the database into the cleared adapter. If there are none, it adds
	 * a placeholder with id -1 so the list shows a "not found" row instead of staying blank.
	 */
	public void fillList(){
		List<SOSRequest> lstSOSRequest = DatabaseManager.getInstance(context).getSOSRequests();
		sosRequestAdapter.clear();

		if(lstSOSRequest.size() == 0){
			SOSRequest sosRequest = new SOSRequest();
			sosRequest.setId(-1);
			sosRequestAdapter.add(sosRequest);
		}else{
			for(SOSRequest sosRequest : lstSOSRequest){
				sosRequestAdapter.add(sosRequest);
			}
		}

		lvSOSRequests.setAdapter(sosRequestAdapter);
	}

	private class SOSRequestAdapter extends ArrayAdapter<SOSRequest> {

		ViewHolderItem viewHolder;

		public SOSRequestAdapter(Context context) {
			// Passes 0 as the layout resource because getView inflates its own row layouts.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroupParent) {
			SOSRequest sosRequest = getItem(position);

			if (convertView == null) {

				viewHolder = new ViewHolderItem();

				// The placeholder gets the "not found" layout with its text set once. No holder is
				// tagged on that row.
				if(sosRequest.getId() == -1){
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_item_no_data_found, viewGroupParent, false);
					viewHolder.txtSOSRequestTitle = (TextView) convertView.findViewById(R.id.txt_no_data_found);
					viewHolder.txtSOSRequestTitle.setText(getResources().getString(R.string.lbl_sos_request_not_found));
				}else{
					viewHolder = new ViewHolderItem();
					convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_sos_request, viewGroupParent, false);
					viewHolder.txtSOSRequestTitle = (TextView) convertView.findViewById(R.id.txt_sos_request_title);
					viewHolder.txtSOSRequestTime = (TextView) convertView.findViewById(R.id.txt_sos_request_time);
					viewHolder.imgSOSRequest = (ImageView) convertView.findViewById(R.id.img_remove_sos_request);
					convertView.setTag(viewHolder);
				}
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			// Real requests are bound on every call because a recycled row may have shown a
			// different request.
			if(sosRequest.getId() != -1){
				String time = KidharHaiUtils.getMyReadableTimeStamp(sosRequest.getTimestamp(), false);

				viewHolder.txtSOSRequestTitle.setText(sosRequest.getTitle());
				viewHolder.txtSOSRequestTime.setText(time);
				// The request rides on the icon's tag, so the click reads whichever request the
				// row shows at click time.
				viewHolder.imgSOSRequest.setTag(sosRequest);
				viewHolder.imgSOSRequest.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						SOSRequest sosRequest = (SOSRequest) view.getTag();
						showClearSOSRequestConfirmation(sosRequest, CLEAR_SINGLE_SOS_REQUEST);
					}
				});

				// Uses a keyed tag so this does not overwrite the view holder stored with
				// setTag(Object).
				convertView.setTag(R.string.tag_view_key, sosRequest);
				convertView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						SOSRequest sosRequest = (SOSRequest) view.getTag(R.string.tag_view_key);
						
						Intent sosLocationActivity = new Intent(context, SOSUserLocationActivity.class);
						Bundle bundle = new Bundle();
						
						// Copies each field into extras under SOSUserLocationActivity's own key
						// constants.
						bundle.putString(SOSUserLocationActivity.KEY_TITLE, sosRequest.getTitle());
						bundle.putString(SOSUserLocationActivity.KEY_ADDRESS, sosRequest.getAddress());
						bundle.putDouble(SOSUserLocationActivity.KEY_LATITUDE, sosRequest.getLatitude());
						bundle.putDouble(SOSUserLocationActivity.KEY_LONGITUDE, sosRequest.getLongitude());
						bundle.putInt(SOSUserLocationActivity.KEY_ACCURACY, sosRequest.getAccuracy());
						bundle.putLong(SOSUserLocationActivity.KEY_TIMESTAMP, sosRequest.getTimestamp());
						
						sosLocationActivity.putExtras(bundle);
						
						context.startActivity(sosLocationActivity);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById calls.
	 */
	static class ViewHolderItem {
		TextView txtSOSRequestTitle;
		TextView txtSOSRequestTime;
		ImageView imgSOSRequest;
	}

	/**
	 * Pass null for sosRequest when type is CLEAR_ALL_SOS_REQUESTS; the request is used only for a
	 * single delete.
	 */
	private void showClearSOSRequestConfirmation(final SOSRequest sosRequest, final int type) {

		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_confirmation);

		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;

		TextView txtMessage = (TextView) dialog.findViewById(R.id.txt_confirmation_message);
		String message;
		
		if(type == CLEAR_SINGLE_SOS_REQUEST)
			message = getResources().getString(R.string.dialog_clear_single_sos_request);
		else
			message = getResources().getString(R.string.dialog_clear_all_sos_requests);
		
		txtMessage.setText(message);
		TextView txtNote =   (TextView) dialog.findViewById(R.id.txt_confirmation_note);
		// The shared confirmation layout has a note line that this dialog does not use.
		txtNote.setVisibility(View.GONE);

		Button btnPositive = (Button) dialog.findViewById(R.id.btn_confirmation_positive);
		btnPositive.setText(getResources().getString(R.string.btn_yes));
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if(type == CLEAR_SINGLE_SOS_REQUEST)
					DatabaseManager.getInstance(context).deleteSOSRequest(sosRequest);
				else
					DatabaseManager.getInstance(context).clearSOSRequests();
				
				// Refills the list after deleting, so removing the last request shows the
				// placeholder row.
				fillList();
				
				dialog.dismiss();
			}
		});

		Button btnNegative = (Button) dialog.findViewById(R.id.btn_confirmation_negative);
		btnNegative.setText(getResources().getString(R.string.btn_no));
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
