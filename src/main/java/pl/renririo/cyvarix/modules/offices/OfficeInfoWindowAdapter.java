/*
 * Builds the one custom view the map shows for any tapped marker; it is inflated once and refilled
 * on each call. For a cluster it hides the rating views and lists up to three titles in the
 * default locale's collation order, plus a count of the rest. For a single marker it looks up the
 * OfficeMarkerInfo in the map passed to the constructor. It then shows either the rating bar with
 * a rounded average or the no-rating text. The map is held by reference, so it must contain an
 * entry for every single marker before that marker's window opens.
 */
package pl.renririo.cyvarix.modules.offices;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import pl.renririo.cyvarix.R;

public class OfficeInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	/**
	 * Replaced in the constructor by the caller's map, so entries the caller adds later are seen
	 * by getInfoWindow.
	 */
	private HashMap<Marker,OfficeMarkerInfo> currentMarkers = new HashMap<Marker,OfficeMarkerInfo>();
	private ViewGroup infoWindow;
	private TextView tv;
	private RatingBar ratingBar;
	private TextView noRatingTxt;
	private TextView ratingInfoTxt;
	
	private Collator collator = Collator.getInstance();
	// markers with a title come first, sorted by title
	private Comparator<Marker> comparator = new Comparator<Marker>() {
        @Override
        public int compare(Marker marker, Marker marker2) {
        	// Null titles rank after all others, so Collections.min below reaches an untitled
        	// marker only when no titled one is left.
        	String title = marker.getTitle(), title2 = marker2.getTitle();
        	if(title == null && title2 == null) return 0;
        	else if(title == null) return 1;
        	else if(title2 == null) return -1;
            return collator.compare(title, title2);
        }
    };

    public OfficeInfoWindowAdapter(Context appContext,
    		HashMap<Marker,OfficeMarkerInfo> currentMarkers) {
    	super();
        // The one view returned for every marker. Each branch below sets the visibility of all
        // three rating views, so nothing carries over from the previous marker.
        infoWindow = (ViewGroup) LayoutInflater.from(appContext).inflate(
                R.layout.marker_info_window, null);
        tv = (TextView) infoWindow.findViewById(R.id.infoText);
        ratingBar = (RatingBar) infoWindow.findViewById(R.id.ratingBar);
        noRatingTxt = (TextView) infoWindow.findViewById(R.id.textNoRating);
        ratingInfoTxt = (TextView) infoWindow.findViewById(R.id.ratingInfo);
        this.currentMarkers = currentMarkers;
    }
    
    @Override
    public View getInfoWindow(Marker marker) {
    	if (marker.isCluster()) {

    		ratingBar.setVisibility(View.GONE);
    		ratingInfoTxt.setVisibility(View.GONE);
    		noRatingTxt.setVisibility(View.GONE);
    		
    		List<Marker> groupMarkers = marker.getMarkers();

    		// list up to three titles, then the number of remaining markers
    		String text = "";
    		// Each pass takes the smallest remaining title and removes it from the list returned
    		// by getMarkers, so at most three titles are collected. A null title means only
    		// untitled markers remain.
    		for(int i = 0; i < 3 && groupMarkers.size() > 0; i++) {
    			marker = Collections.min(groupMarkers, comparator);
    			String title = marker.getTitle();
    			if(title == null) break;
    			text = text + title + "\n";
    			groupMarkers.remove(marker);
    		}
    	
			// With five titled markers the text gets three lines and then the suffix with count 2.
			// With two titled markers the list empties, and only the trailing newline is cut. If
			// the first pick is untitled, the fixed fallback text is shown.
			text = text.length() == 0 ? "Markers with mutable data" : 
				(groupMarkers.size() > 0 ? text + "i " + groupMarkers.size() + " innych..." : 
					text.substring(0, text.length()-1));

			tv.setText(text);
			return infoWindow;
			
    	} else {
    		OfficeMarkerInfo info = currentMarkers.get(marker);
    		
    		// A null average, or one at or below 0.002, counts as no rating.
    		if(info.avgRank != null && info.avgRank.floatValue() > 0.002) {
    			ratingBar.setRating(info.avgRank);
    			// Rounds to one decimal: 3.46 gives round(34.6) = 35, so 3.5, shown followed by
    			// the rating count in brackets. String.format uses the default locale's decimal
    			// separator.
    			float rnd = (float) (Math.round(info.avgRank * 10)) / 10;
    			ratingInfoTxt.setText(String.format("%.1f",rnd) + " ("+info.ratings+")");
    			ratingBar.setVisibility(View.VISIBLE);
        		ratingInfoTxt.setVisibility(View.VISIBLE);
    			noRatingTxt.setVisibility(View.GONE);
    		} else {
    			ratingBar.setVisibility(View.GONE);
        		ratingInfoTxt.setVisibility(View.GONE);
        		noRatingTxt.setVisibility(View.VISIBLE);
    		}
    		tv.setText(marker.getTitle());
    		return infoWindow;
    	}

    	
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The map consults getInfoContents only when getInfoWindow returns null, which it never
        // does here.
        return null;
    }
}
