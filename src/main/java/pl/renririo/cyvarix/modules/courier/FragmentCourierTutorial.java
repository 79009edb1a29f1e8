/*
 * Shows a full-screen courier tutorial that closes through ActivityCourier.closeTutorial in two
 * ways: a tap anywhere on the root view only closes it, while the close button first stores
 * prefs_courier_tutorial_shown as true in the default preferences and then closes it.
 */
package pl.renririo.cyvarix.modules.courier;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.renririo.cyvarix.R;

public class FragmentCourierTutorial extends Fragment {
  private static final String TAG = "pl.renririo.cyvarix.modules.courier.FragmentCourierTutorial";
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_courier_tutorial, container, false);
    return root;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Listeners are attached here because getView() only returns the inflated layout once
    // onCreateView has run; this tap path writes no preference.
    getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((ActivityCourier) getActivity()).closeTutorial(FragmentCourierTutorial.this);
      }
    });
    getView().findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.edit().putBoolean("prefs_courier_tutorial_shown", true).apply();
        ((ActivityCourier) getActivity()).closeTutorial(FragmentCourierTutorial.this);
      }
    });
  }
  
  
}
