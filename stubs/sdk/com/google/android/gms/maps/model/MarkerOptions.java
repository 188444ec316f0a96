// Stand-in for the Google Maps SDK's MarkerOptions.
package com.google.android.gms.maps.model;

/**
 * Keeps only position, draggable and title, unlike the library's many marker options.
 */
public final class MarkerOptions {
    private LatLng position;
    private boolean draggable;
    private String title;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions draggable(boolean draggable) { this.draggable = draggable; return this; }
    public MarkerOptions title(String title) { this.title = title; return this; }

    public LatLng getPosition() { return position; }
    public boolean isDraggable() { return draggable; }
    public String getTitle() { return title; }
}
