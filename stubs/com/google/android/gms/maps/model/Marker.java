/* Stand-in for Google Maps' Marker: keeps what GoogleMap.addMarker was given; it draws nothing. */
package com.google.android.gms.maps.model;

public final class Marker {
	private final String id;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;
	private LatLng position;
	private float anchorU = 0.5f;
	private float anchorV = 1.0f;

	/** Made by GoogleMap.addMarker. */
	public Marker(String id, MarkerOptions options) {
		this.id = id;
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
		this.icon = options.getIcon();
		this.position = options.getPosition();
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setAnchor(float anchorU, float anchorV) {
		this.anchorU = anchorU;
		this.anchorV = anchorV;
	}

	/** Read-back for tests: {u, v} as last set (the real default is 0.5, 1.0). */
	public float[] getAnchor() {
		return new float[] { anchorU, anchorV };
	}
}
