/*
 * Dialog with four checkable rows that edit ActivityMailboxes.filters in place. initInterface
 * copies each flag onto its row and attaches a click listener that toggles the row, writes the new
 * value straight back into the map and sets filtersAltered. The OK button has no listener and
 * commits nothing itself, since the map is already updated; onDismiss asks the activity to apply
 * the filters when any row was clicked.
 */
package pl.renririo.cyvarix.modules.mailboxes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;

import pl.renririo.cyvarix.R;

/**
 * A dialog allowing to filter mailboxes on the map.
 * 
 */
public class FilterDialog extends DialogFragment {
  private static final String TAG = "FilterDialog";
  /**
   * Set on any row click, even when a second click restores the original value, so such a round
   * trip still triggers a reapply.
   */
  private boolean filtersAltered = false;
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mailbox_filters, null);
    builder.setTitle(R.string.filters);
    builder.setView(view);
    // A null listener means the button only closes the dialog, which leads to onDismiss.
    builder.setNeutralButton(R.string.filter_ok, null);
    
    initInterface(view);
    
    return builder.create();
  }
  
  /**
   * View ids differ from map keys, for example filter_position_inside pairs with
   * filter_pos_inside; each get is unboxed, so every key must already be in the map.
   */
  private void initInterface(View v) {
    ((CheckedTextView) v.findViewById(R.id.filter_handicapped)).setChecked(((ActivityMailboxes) getActivity()).filters.get("filter_handicapped"));
    ((CheckedTextView) v.findViewById(R.id.filter_position_inside)).setChecked(((ActivityMailboxes) getActivity()).filters.get("filter_pos_inside"));
    ((CheckedTextView) v.findViewById(R.id.filter_position_outside)).setChecked(((ActivityMailboxes) getActivity()).filters.get("filter_pos_outside"));
    ((CheckedTextView) v.findViewById(R.id.filter_position_other)).setChecked(((ActivityMailboxes) getActivity()).filters.get("filter_pos_other"));
    v.findViewById(R.id.filter_handicapped).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckedTextView textView = (CheckedTextView) v;
        // The row is toggled first so that isChecked reports the new state written to the map.
        textView.toggle();
        ((ActivityMailboxes) getActivity()).filters.put("filter_handicapped", textView.isChecked());
        filtersAltered = true;
      }
    });
    v.findViewById(R.id.filter_position_inside).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckedTextView textView = (CheckedTextView) v;
        textView.toggle();
        ((ActivityMailboxes) getActivity()).filters.put("filter_pos_inside", textView.isChecked());
        filtersAltered = true;
      }
    });
    v.findViewById(R.id.filter_position_outside).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckedTextView textView = (CheckedTextView) v;
        textView.toggle();
        ((ActivityMailboxes) getActivity()).filters.put("filter_pos_outside", textView.isChecked());
        filtersAltered = true;
      }
    });
    
    v.findViewById(R.id.filter_position_other).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckedTextView textView = (CheckedTextView) v;
        textView.toggle();
        ((ActivityMailboxes) getActivity()).filters.put("filter_pos_other", textView.isChecked());
        filtersAltered = true;
      }
    });
  }
  
  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Closing by back press or an outside touch also lands here, so changes apply however the
    // dialog closes.
    if(filtersAltered) {
      ((ActivityMailboxes) getActivity()).applyFilters();
    }
  }
}
