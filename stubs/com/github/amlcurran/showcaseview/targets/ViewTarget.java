/* Stand-in for ShowcaseView's ViewTarget: the centre of a view in its window, 0,0 when there is no view. */
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {
	private final View view;

	public ViewTarget(View view) {
		this.view = view;
	}

	public ViewTarget(int viewId, Activity activity) {
		this(activity.findViewById(viewId));
	}

	@Override
	public Point getPoint() {
		if (view == null) {
			return new Point(0, 0);
		}
		int[] location = new int[2];
		view.getLocationInWindow(location);
		return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
	}
}
