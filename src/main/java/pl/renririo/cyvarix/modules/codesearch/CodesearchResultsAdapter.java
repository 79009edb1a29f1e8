/*
 * Feeds a sticky-header list with search results: each row shows a postal code and its
 * street-number ranges. Each header shows the place details and street of the row's group. Rows
 * and headers reuse recycled views through holders kept in the view tag. Rows sharing a header
 * object also share its id from getHeaderId, which lets the list draw them under one header.
 */
package pl.renririo.cyvarix.modules.codesearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.renririo.cyvarix.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CodesearchResultsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

  LayoutInflater inflater;
  ArrayList<ResultItem> items;

  public CodesearchResultsAdapter(Context ctx, ArrayList<ResultItem> items) {
    inflater = LayoutInflater.from(ctx);
    this.items = items;
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public ResultItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // All rows report the same id of 0.
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ItemHolder holder;
    // A view is inflated only when no recycled one is offered; the holder spares repeated
    // findViewById lookups on reuse.
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.row_codesearch_result, null);
      holder = new ItemHolder();
      holder.codeTv = (TextView) convertView.findViewById(R.id.code);
      holder.numbersTv = (TextView) convertView.findViewById(R.id.details);
      convertView.setTag(holder);
    } else {
      holder = (ItemHolder) convertView.getTag();
    }

    holder.codeTv.setText(getItem(position).code);
    holder.numbersTv.setText(getItem(position).getStreetNumbers());

    return convertView;
  }

  @Override
  public View getHeaderView(int position, View convertView, ViewGroup parent) {
    HeaderHolder holder;
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.row_codesearch_header, null);
      holder = new HeaderHolder();
      holder.cityTv = (TextView) convertView.findViewById(R.id.city);
      holder.streetTv = (TextView) convertView.findViewById(R.id.street);
      convertView.setTag(holder);
    } else {
      holder = (HeaderHolder) convertView.getTag();
    }

    // Headers are bound from the item at the given position, so any row of a group yields the same
    // text.
    holder.cityTv.setText(getItem(position).header.getFormattedDetails());
    holder.streetTv.setText(getItem(position).header.street);

    return convertView;
  }

  @Override
  public long getHeaderId(int position) {
    // Header ids come from CodesearchTask's counter, starting at 0 and rising by one for each new
    // group in response order.
    return getItem(position).header.id;
  }

  private static class HeaderHolder {
    TextView cityTv;
    TextView streetTv;
  }

  private static class ItemHolder {
    TextView codeTv;
    TextView numbersTv;
  }
}
