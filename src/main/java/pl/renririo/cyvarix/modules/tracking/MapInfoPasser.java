/*
 * Holds a map position built from latitude and longitude together with a title.
 */
package pl.renririo.cyvarix.modules.tracking;

import com.google.android.gms.maps.model.LatLng;

public class MapInfoPasser {

    public LatLng latLng;
    public String title;

    public MapInfoPasser(double lat, double lng, String title) {
        latLng = new LatLng(lat, lng);
        this.title = title;
    }
}
