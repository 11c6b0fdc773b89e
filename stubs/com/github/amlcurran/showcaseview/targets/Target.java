/* Stand-in for ShowcaseView's Target: the screen point a showcase points at. */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {
	Point getPoint();
}
