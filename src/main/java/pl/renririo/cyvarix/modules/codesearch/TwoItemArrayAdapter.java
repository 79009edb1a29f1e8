/*
 * Shows TwoItemEntry rows in the platform's two-line list layout. The entries list, which
 * subclasses can fill directly, supplies the count, the items and the ids, and getView writes
 * title and subtitle into recycled rows.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter of two-line rows (title and subtitle). getItemId returns the entry's own id.
 */
public class TwoItemArrayAdapter extends BaseAdapter {

  protected ArrayList<TwoItemEntry> items = new ArrayList<TwoItemEntry>();
  private final LayoutInflater inflater;

  public TwoItemArrayAdapter(Context cxt) {
    inflater = LayoutInflater.from(cxt);
  }

  @Override
  public int getCount() {
    // A null list counts as empty.
    return items == null ? 0 : items.size();
  }

  @Override
  public TwoItemEntry getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Returns the entry's own id rather than the position, so a click listener's id argument is
    // the entry's id.
    return items.get(position).id;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A recycled row already has the two-line layout, so only its texts are rewritten.
    if (convertView == null) {
      convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
    }
    TwoItemEntry entry = getItem(position);
    ((TextView) convertView.findViewById(android.R.id.text1)).setText(entry.title);
    ((TextView) convertView.findViewById(android.R.id.text2)).setText(entry.subtitle);
    return convertView;
  }
}
