/*
 * Date-picker dialog for the courier screen that exchanges dates as dd-MM-yyyy strings:
 * newInstance stores the current value in the arguments, onCreateDialog parses it to preselect a
 * day and limits the choice to a 30-day window, and onDateSet formats the pick and hands it to the
 * FragmentCourier with id fragment_courier.
 */
package pl.renririo.cyvarix.modules.courier;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

import pl.renririo.cyvarix.R;

public class FragmentDatePicker extends DialogFragment implements DatePickerDialog.OnDateSetListener {

  public static FragmentDatePicker newInstance(String currentdDate){
    FragmentDatePicker picker = new FragmentDatePicker();
    Bundle bundle = new Bundle();
    bundle.putString("date", currentdDate);
    picker.setArguments(bundle);
    return picker;
  }
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Bundle arguments = getArguments();
    // Input that does not split into three parts falls back to today; an empty string, for
    // instance, splits into one part.
    final String[] date = arguments.getString("date").split("-");
    Calendar now = Calendar.getInstance();
  
    int year, month, day;
  
    if (date.length == 3) {
      year = Integer.valueOf(date[2]);
      month = Integer.valueOf(date[1]) - 1; // Calendar.months start from 0
      day = Integer.valueOf(date[0]);
    } else {
      year = now.get(Calendar.YEAR);
      month = now.get(Calendar.MONTH);
      day = now.get(Calendar.DAY_OF_MONTH);
    }
    DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);

    DatePicker datePicker = dialog.getDatePicker();

    // after 19:45 the earliest selectable date is tomorrow
    if(now.get(Calendar.HOUR_OF_DAY) > 19 || (now.get(Calendar.HOUR_OF_DAY) == 19 && now.get(Calendar.MINUTE) > 45)) {
      now.add(Calendar.DAY_OF_MONTH, 1);
    }

    // Resetting the time fields makes the minimum the very start of that day, so the day itself
    // stays pickable.
    now.set(Calendar.HOUR_OF_DAY, now.getMinimum(Calendar.HOUR_OF_DAY));
    now.set(Calendar.MINUTE, now.getMinimum(Calendar.MINUTE));
    now.set(Calendar.SECOND, now.getMinimum(Calendar.SECOND));
    now.set(Calendar.MILLISECOND, now.getMinimum(Calendar.MILLISECOND));

    datePicker.setMinDate(now.getTimeInMillis());

    // The maximum becomes the last millisecond (23:59:59.999) of the day 30 days after the minimum
    // day.
    now.add(Calendar.DAY_OF_MONTH, 30);

    now.set(Calendar.HOUR_OF_DAY, now.getMaximum(Calendar.HOUR_OF_DAY));
    now.set(Calendar.MINUTE, now.getMaximum(Calendar.MINUTE));
    now.set(Calendar.SECOND, now.getMaximum(Calendar.SECOND));
    now.set(Calendar.MILLISECOND, now.getMaximum(Calendar.MILLISECOND));
    datePicker.setMaxDate(now.getTimeInMillis());

    return dialog;
  }

  @Override
  public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    FragmentCourier courierFrag = (FragmentCourier) getActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_courier);
    // DatePicker months are 0-based, so index 2 becomes 3; with day 5 the string passed on is
    // 05-03- followed by the year.
    ++monthOfYear;
    String day = dayOfMonth > 9 ? String.valueOf(dayOfMonth) : "0" + String.valueOf(dayOfMonth);
    String month = monthOfYear > 9 ? String.valueOf(monthOfYear) : "0" + String.valueOf(monthOfYear);

    if(courierFrag != null) {
      courierFrag.setDate(day + "-" + month + "-" + year);
    }
  }
}
