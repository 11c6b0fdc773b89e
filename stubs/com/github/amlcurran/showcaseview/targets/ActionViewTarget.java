/* Stand-in for ShowcaseView's ActionViewTarget: it does not look into the action bar and points at 0,0. */
package com.github.amlcurran.showcaseview.targets;

import android.app.Activity;
import android.graphics.Point;

public class ActionViewTarget implements Target {

	public enum Type {
		SPINNER, HOME, TITLE, OVERFLOW
	}

	public ActionViewTarget(Activity activity, Type type) {
	}

	@Override
	public Point getPoint() {
		return new Point(0, 0);
	}
}
