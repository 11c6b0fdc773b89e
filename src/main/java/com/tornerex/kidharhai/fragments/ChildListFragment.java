/*
 * Shows the children stored in the local database as a tappable list. onCreateView inflates the
 * layout, keeps the application context and the ListView, then calls refreshChildrenList, which
 * builds a fresh ChildrenAdapter from DatabaseManager. When the database has no children, one
 * placeholder Child numbered "-1" is added, and getView draws it as a "not found" row. Tapping a
 * real row stores that child in KidharHaiActivity.selectedChild, sets the activity title and
 * replaces the content frame with ChildLocationsFragment.
 */
package com.tornerex.kidharhai.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tornerex.kidharhai.KidharHaiActivity;
import com.tornerex.kidharhai.R;
import com.tornerex.kidharhai.db.DatabaseManager;
import com.tornerex.kidharhai.db.model.Child;

import java.util.List;

public class ChildListFragment extends Fragment   {

	ListView lstChildren;
	ChildrenAdapter childrenAdapter;
	Context context;
	ProgressDialog dialog;
	/**
	 * Static, so it is shared by every instance; refreshChildrenList sets it back to false each
	 * time it rebuilds the list.
	 */
	public static boolean refreshChildrenList = false;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_child_list, container, false);

		// The application context serves both the database lookup and the adapter, so neither
		// holds a reference to the activity.
		context = getActivity().getApplicationContext();
		lstChildren = (ListView) rootView.findViewById(R.id.lst_children);
		
		refreshChildrenList();
		
		return rootView;
	}
	
	// Refresh children list from local db to render list
	public void refreshChildrenList() {
		
		// Needs context and lstChildren from onCreateView; a call before onCreateView would fail
		// on a null.
		List<Child> listChildren = DatabaseManager.getInstance(context).getChilds();
		// A new adapter is built on each refresh, and setAdapter below swaps the whole list at
		// once.
		childrenAdapter = new ChildrenAdapter(context);
		
		if(listChildren.size() > 0) { 
			for (Child child : listChildren) {
				childrenAdapter.add(child);
			}
		}else{
			// No children found; add a placeholder row that the adapter renders as "not found"
			Child child = new Child();
			// "-1" is the value getView tests, so a stored child whose number is "-1" would also
			// be drawn as the not-found row.
			child.setChildNumber("-1");
			childrenAdapter.add(child);
		}
		
		lstChildren.setAdapter(childrenAdapter);
		refreshChildrenList = false;
	}
	
	private void switchFragment(String fragTitle) {
		
		FragmentManager fragmentManager = KidharHaiActivity.activityContext.getSupportFragmentManager();
		
		// The title doubles as the fragment tag. commitAllowingStateLoss lets the swap go through
		// even after the activity state is saved.
		fragmentManager.beginTransaction()
		.replace(R.id.content_frame, new ChildLocationsFragment(), fragTitle)
		.commitAllowingStateLoss();
	}
	
	private class ChildrenAdapter extends ArrayAdapter<Child> {

		/**
		 * Overwritten on every getView call. convertView is never reused, so each row is inflated
		 * afresh.
		 */
		ViewHolderItem viewHolder;
		public ChildrenAdapter(Context context) {

			super(context, 0);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroupParent) {

			final Child child = getItem(position);
			 viewHolder = new ViewHolderItem();
			View view;
			
			// getChildNumber must not return null, or this comparison throws.
			if(child.getChildNumber().equals("-1")) {
				// No children found. 
				view = LayoutInflater.from(getContext()).inflate(R.layout.row_item_no_data_found, viewGroupParent, false);
				viewHolder.txtChildNumber = (TextView) view.findViewById(R.id.txt_no_data_found);
				viewHolder.txtChildNumber.setText(context.getResources().getString(R.string.lbl_child_not_found));
				
			}else {
				view = LayoutInflater.from(getContext()).inflate(R.layout.row_child, viewGroupParent, false);

				viewHolder.txtChildName = (TextView) view.findViewById(R.id.txt_child_name);
				viewHolder.txtChildNumber = (TextView) view.findViewById(R.id.txt_child_number);
				viewHolder.imgNext = (ImageView) view.findViewById(R.id.img_next);
				
				viewHolder.txtChildName.setText(""+child.getChildName());
				viewHolder.txtChildNumber.setText(""+child.getChildNumber());
				
				// The click listener reads the child back from this tag, not from the position.
				view.setTag(child);
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						KidharHaiActivity.selectedChild = (Child)v.getTag();
						
						String title = KidharHaiActivity.selectedChild.getChildName()+"'s tracks";
						getActivity().setTitle(title);
						switchFragment(title);
					}
				});
			}

			return view;
		}
	}

	static class ViewHolderItem {
		TextView txtChildName;
		TextView txtChildNumber;
		ImageView imgNext;
	}
}
