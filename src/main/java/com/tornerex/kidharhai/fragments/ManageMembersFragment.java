/*
 * Inflates the members layout and fills its two containers with a child list and a parent list. It
 * does this in one transaction on the child fragment manager.
 */
package com.tornerex.kidharhai.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tornerex.kidharhai.R;

/**
 * Members screen: the children list above the parents list.
 */
public class ManageMembersFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_manage_members, container, false);

		// The child fragment manager ties the nested lists to this fragment's lifecycle. Because
		// replace is used, a rerun of onCreateView swaps out any list already in a container
		// instead of stacking a second one.
		getChildFragmentManager().beginTransaction()
		.replace(R.id.fl_child_list, new ChildListFragment())
		.replace(R.id.fl_parent_list, new ParentListFragment())
		.commit();

		return rootView;
	}
}
