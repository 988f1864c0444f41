// Stand-in for play-services-maps' LatLng (the real renderer needs the Google Play services app; see
// SupportMapFragment.kt). It keeps the real class's public final fields latitude/longitude, its
// (double, double) constructor with the same clamping and wrapping, and equals, so that the served
// android-maps-utils 2.2.0 (PolyUtil, SphericalUtil), compiled against the real class, works on it.
// Written in Java: Kotlin resolves the types in a library's signatures (PolyUtil.decode returns
// List<LatLng>) only among Java classes, binary or source, never among Kotlin sources.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.longitude = -180.0 <= longitude && longitude < 180.0 ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LatLng && Double.doubleToLongBits(latitude) == Double.doubleToLongBits(((LatLng) o).latitude)
            && Double.doubleToLongBits(longitude) == Double.doubleToLongBits(((LatLng) o).longitude);
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
