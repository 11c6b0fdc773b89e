/*
 * Shows one list of location records taken from the shared collection
 * LocationDetailsActivity.clLocationDetails, chosen by an index passed in the fragment arguments.
 * onCreateView reads that index, finds the list view and calls setData. setData copies the chosen
 * list into a new LocationDetailsAdapter and attaches it. The adapter builds each row and keeps a
 * view holder in the row's tag.
 */
package com.tornerex.kidharhai.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tornerex.kidharhai.LocationDetailsActivity;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.utils.LocationDetails;

import java.util.List;

/**
 * This fragment represents location details for any kid
 */
public class LocationDetailsFragment extends Fragment {

	public static final String ARG_COLLECTION_INDEX = "collection index";
	private int currentCollectionIndex = 0;
	private Activity context;
	private ListView lvLocationDetails;
	private LocationDetailsAdapter locationDetailsAdapter;

	public LocationDetailsFragment() {
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_location_details,
				container, false);

		// Bundle.getInt returns 0 when the key is absent, so a missing argument selects the first
		// collection.
		currentCollectionIndex = getArguments().getInt(ARG_COLLECTION_INDEX);
		context = getActivity();
		lvLocationDetails = (ListView) rootView
				.findViewById(R.id.lst_location_details);
		setData(currentCollectionIndex);
		return rootView;
	}

	/**
	 * Any exception while reading the collection or filling the adapter is caught, and the list is
	 * left as it was.
	 */
	private void setData(final int collectionIndex) {
		try {
			List<LocationDetails> lstLocationDetails = LocationDetailsActivity.clLocationDetails
					.get(collectionIndex);
			locationDetailsAdapter = new LocationDetailsAdapter(context);
			for (LocationDetails locationDetails : lstLocationDetails) {
				locationDetailsAdapter.add(locationDetails);
			}
			// The first visible position is read before setAdapter, which scrolls the list back to
			// the top. It is then restored with a 0 px offset.
			int index = lvLocationDetails.getFirstVisiblePosition();
			lvLocationDetails.setAdapter(locationDetailsAdapter);
			lvLocationDetails.setSelectionFromTop(index, 0);
		} catch (Exception e) {

		}
	}

	public class LocationDetailsAdapter extends ArrayAdapter<LocationDetails> {

		ViewHolderItem viewHolder;

		public LocationDetailsAdapter(final Context context) {
			// The layout resource id is 0 because getView inflates row_item_location_details
			// itself.
			super(context, 0);
		}

		@Override
		public View getView(final int position, final View convertView,
				final ViewGroup viewGroupParent) {

			LocationDetails locationDetails = getItem(position);
			View view = convertView;
			if (view == null) {
				viewHolder = new ViewHolderItem();
				view = LayoutInflater.from(getContext()).inflate(
						R.layout.row_item_location_details, viewGroupParent,
						false);
				viewHolder.txtNo = (TextView) view
						.findViewById(R.id.txt_location_detail_no);
				viewHolder.txtTime = (TextView) view
						.findViewById(R.id.txt_location_detail_time);
				viewHolder.txtLocation = (TextView) view
						.findViewById(R.id.txt_location_detail_address);
				viewHolder.txtAccuracy = (TextView) view
						.findViewById(R.id.txt_location_detail_accuracy);
				view.setTag(viewHolder);

			} else {
				// A recycled row already carries the holder set by view.setTag when it was first
				// inflated.
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			// Row numbers are 1-based, so position 0 shows "1".
			viewHolder.txtNo.setText("" + (position + 1));
			viewHolder.txtTime.setText(locationDetails.getTime());
			viewHolder.txtLocation.setText(locationDetails.getLocation());
			viewHolder.txtAccuracy.setText(locationDetails.getAccuracy());

			return view;
		}
	}

	static class ViewHolderItem {
		TextView txtNo;
		TextView txtTime;
		TextView txtLocation;
		TextView txtAccuracy;
	}
}
