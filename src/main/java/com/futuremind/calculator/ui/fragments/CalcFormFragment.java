/*
 * Shows the calculator form under screen code "P", keeping one inflated view tree for the
 * fragment's lifetime and saving the last form response so it can be rebuilt after recreation.
 * onCreate restores the saved response and form flag into inherited fields. onCreateView builds
 * the layout or reattaches it, and registers its containers with the base class. onStart then
 * either replays the cached response or requests a fresh form. onSaveInstanceState writes the same
 * two bundle keys that onCreate reads, so those key names must stay paired.
 */
package com.futuremind.calculator.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.models.FormResponse;
import com.futuremind.calculator.rest.models.RequestDataHolder;

import java.util.ArrayList;

public class CalcFormFragment extends BaseFragment{

    /**
     * Inflated only once. Later onCreateView calls return this same tree, so form views survive
     * onDestroyView without being rebuilt.
     */
    private FrameLayout mainContainer;

    private LinearLayout rootView;
    private FrameLayout overlapLayout;

    /**
     * Bundle keys for saved state. FORM_RESPONSE and GOT_FORM are the pair written by
     * onSaveInstanceState and read back by onCreate.
     */
    private final String RETAINED_DATA = "retained_data";
    private final String INTERACTED_ARRAY = "interacted_array";
    private final String GOT_FORM = "got_form";
    private final String FORM_RESPONSE = "form_response";
    private final String BUNDLE_PASSER = "bundle_passer";

    /**
     * Set only when onCreate receives a saved bundle, which marks this instance as recreated for
     * onStart.
     */
    private boolean isRetained;

    public CalcFormFragment()
    {

    }

    public static CalcFormFragment newInstance()
    {
        CalcFormFragment ret = new CalcFormFragment();
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads nothing unless the user-visible hint is true. The hint defaults to true, so a
        // fragment that is shown directly loads immediately.
        if(getUserVisibleHint() == true)
        {
            // Fresh start with nothing cached: request the initial form with screen "P" and an
            // empty field list.
            if(!isRetained && retainedFormResponse == null){
                RequestDataHolder holder = new RequestDataHolder();
                holder.screen = "P";
                holder.fieldValues = new ArrayList<>();
                initiateFormRequest(holder);
            }
            else if(retainedFormResponse != null){
                overlapLayout.setVisibility(View.GONE);
                generateForm(retainedFormResponse);
                generateActions(retainedFormResponse);
            }
            else {
                RequestDataHolder holder = new RequestDataHolder();
                holder.screen = "P";
                holder.fieldValues = new ArrayList<>();
                initiateFormRequest(holder);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means recreation. The stored response may itself be null if none had
        // arrived before saving, and onStart handles that case in its last branch.
        if(savedInstanceState != null) {
            setRetainedFormResponse((FormResponse) savedInstanceState.getSerializable(FORM_RESPONSE));
            setGotForm(savedInstanceState.getBoolean(GOT_FORM));
            isRetained = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls reuse the tree but first detach it from its old parent. A view can have only
        // one parent, and adding it again while still attached throws.
        if(mainContainer == null)
        {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            mainContainer = (FrameLayout) inflater.inflate(R.layout.fragment_calc,container,false);
            rootView = (LinearLayout) mainContainer.findViewById(R.id.rootView);
            overlapLayout = (FrameLayout) mainContainer.findViewById(R.id.overlapContainer);

            setRootView(rootView);
            setOverlapLayout(overlapLayout);
            setActualScreen("P");

        }
        else
        {
            if(mainContainer.getParent() != null)
                ((ViewGroup)mainContainer.getParent()).removeView(mainContainer);
        }

        return mainContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // An empty click listener still makes the overlay clickable, so while it is visible it
        // swallows taps meant for the form beneath.
        overlapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // generateViewMap runs on every save, before the inherited response and form flag are put
        // into the bundle.
        generateViewMap();
        outState.putSerializable(FORM_RESPONSE, retainedFormResponse );
        outState.putBoolean(GOT_FORM, gotForm);
    }

}
