/*
 * Shows past code searches from a cursor, one row per entry, with the city name on top and the
 * street plus an optional house number below. The second line is hidden when that text is empty.
 * getCityId reads the city_id column of a given row.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import pl.renririo.cyvarix.R;

public class CodesearchHistoryAdapter extends CursorAdapter {

  private LayoutInflater mInflater;

  public CodesearchHistoryAdapter(Context context, Cursor c, int flags) {
    super(context, c, flags);
    mInflater = LayoutInflater.from(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView tv1 = (TextView) view.findViewById(R.id.text1);
    TextView tv2 = (TextView) view.findViewById(R.id.text2);
    tv1.setText(cursor.getString(cursor.getColumnIndex("city_name")));
    String row2text = cursor.getString(cursor.getColumnIndex("street_name"));
    String streetNumber = cursor.getString(cursor.getColumnIndex("street_number"));
    // Street name and number are joined with a space, so "Polna" and "5" give "Polna 5"; an empty
    // number adds nothing.
    if (streetNumber != null && !streetNumber.isEmpty()) {
      row2text += " " + streetNumber;
    }
    if (row2text != null && !row2text.isEmpty()) {
      tv2.setVisibility(View.VISIBLE);
      tv2.setText(row2text);
    } else {
      tv2.setVisibility(View.GONE);
    }
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return mInflater.inflate(R.layout.row_codesearch_history, parent, false);
  }

  public long getCityId(int position) {
    Cursor cursor = getCursor();
    // Repositions the adapter's shared cursor without a bounds check, so position must lie within
    // its rows.
    cursor.moveToPosition(position);
    return cursor.getLong(cursor.getColumnIndex("city_id"));
  }

}
