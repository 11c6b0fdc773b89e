/* Stand-in for Google Maps' BitmapDescriptor: holds the marker image as given (bitmap, resource id or hue). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
	/** Set by fromBitmap, else null. */
	public final Bitmap bitmap;
	/** Set by fromResource, else 0. */
	public final int resourceId;
	/** Set by defaultMarker, else -1. */
	public final float hue;

	BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
		this.hue = hue;
	}
}
