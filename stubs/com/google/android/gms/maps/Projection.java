/*
 * Stand-in for Google Maps' Projection: a flat mapping of PIXELS_PER_DEGREE around the camera
 * centre (screen 0,0), y growing southwards. The two methods are inverse of each other.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
	static final int PIXELS_PER_DEGREE = 10000;

	private final LatLng centre;

	Projection(LatLng centre) {
		this.centre = centre;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((location.longitude - centre.longitude) * PIXELS_PER_DEGREE),
				(int) Math.round((centre.latitude - location.latitude) * PIXELS_PER_DEGREE));
	}

	public LatLng fromScreenLocation(Point point) {
		return new LatLng(centre.latitude - (double) point.y / PIXELS_PER_DEGREE,
				centre.longitude + (double) point.x / PIXELS_PER_DEGREE);
	}
}
