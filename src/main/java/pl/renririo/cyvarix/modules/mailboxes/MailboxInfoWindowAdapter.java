/*
 * Supplies info-window contents. Cluster markers get a reused TextView with up to three titles in
 * collator order plus a count of the rest. Single markers get an inflated layout filled from the
 * MailboxMarkerInfo stored as marker data. getInfoWindow returns null, so the map's default frame
 * surrounds these contents.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.renririo.cyvarix.R;

@SuppressWarnings("WeakerAccess")
public class MailboxInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
  private LayoutInflater inflater;
  private TextView tv;
  /**
   * Orders titles by the default locale's rules rather than by raw character codes.
   */
  private Collator collator = Collator.getInstance();

  public MailboxInfoWindowAdapter(Context context) {
    inflater = LayoutInflater.from(context);
    tv = new TextView(context);
  }

  /**
   * Null titles sort last, so Collections.min picks a titled marker while one remains.
   */
  private Comparator<Marker> comparator = new Comparator<Marker>() {

    @Override
    public int compare(Marker a, Marker b) {
      String mA = a.getTitle();
      String mB = b.getTitle();

      if (mA == null && mB == null) return 0;
      if (mA == null) return 1;
      if (mB == null) return -1;

      return collator.compare(mA, mB);
    }
  };

  @Override
  public View getInfoWindow(Marker marker) {
    return null;
  }

  @Override
  public View getInfoContents(Marker marker) {
    if (marker.isCluster()) {

      tv.setTextColor(0xFF333333);

      List<Marker> markers = marker.getMarkers();
      String res = "";
      // Picks the smallest remaining title, removes it and repeats, up to three times; a null
      // title means only untitled markers are left, so the loop stops.
      for (int i = 0; i < 3 && markers.size() > 0; i++) {
        Marker mm = Collections.min(markers, comparator);

        String title = mm.getTitle();
        if (title == null) break;
        res += title + "\n";
        markers.remove(mm);
      }

      // With 5 titled markers the text is three lines plus "i 2 innych...". With 3 or fewer the
      // trailing newline is cut, and with no titles at all a fixed text is shown.
      if (res.length() == 0) res = "Markers with mutable data";
      else if (markers.size() > 0) {
        res += "i " + markers.size() + " innych...";
      } else {
        res = res.substring(0, res.length() - 1);
      }
      tv.setText(res);
      return tv;
    } else {
      // Expects the MailboxMarkerInfo set as marker data when markers are drawn.
      MailboxMarkerInfo markerInfo = (MailboxMarkerInfo) marker.getData();

      View info = inflater.inflate(R.layout.info_window_mailbox, null);

      TextView markerStreet = (TextView) info.findViewById(R.id.street);
      TextView markerEmptying = (TextView) info.findViewById(R.id.mailbox_emptying);
      TextView markerLocation = (TextView) info.findViewById(R.id.mailbox_where);
      markerStreet.setText(marker.getTitle());
      // Positions 1–3 choose a string; any other value leaves the layout's own text.
      switch (markerInfo.mailboxPosition) {
        case 1:
          markerLocation.setText(R.string.mailbox_position_inside);
          break;
        case 2:
          markerLocation.setText(R.string.mailbox_position_outisde);
          break;
        case 3:
          markerLocation.setText(R.string.mailbox_position_other);
          break;
      }

      // null znaczy, że nie podano godziny opróżniania
      if (markerInfo.emptying != null) {
        markerEmptying.setVisibility(View.VISIBLE);
        markerEmptying.setText(markerInfo.emptying);
      } else {
        markerEmptying.setVisibility(View.GONE);
      }

      // Shows or hides the whole accessibility block.
      if (markerInfo.handicapped) {
        info.findViewById(R.id.handicapped_layout).setVisibility(View.VISIBLE);
      } else {
        info.findViewById(R.id.handicapped_layout).setVisibility(View.GONE);
      }

      return info;
    }
  }
}
