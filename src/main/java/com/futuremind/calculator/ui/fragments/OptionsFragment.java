/*
 * Shows the options form under screen code "D", using the same fragment_calc layout and
 * cached-view pattern as the calculator form. It loads the form from onHiddenChanged, which fires
 * only on hide/show transitions and not on the first add, so it expects to be switched with show
 * and hide. onStart re-requests the form only after a restore. Only the form response is saved;
 * the form flag is forced to true when a new instance first builds its view.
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

public class OptionsFragment extends BaseFragment{
    /**
     * Bundle key shared by onSaveInstanceState and onCreate.
     */
    private static final String OPTIONS_RESPONSE = "OPTIONS_RESPONSE";
    private FrameLayout mainContainer;

    private LinearLayout rootView;
    private FrameLayout overlapLayout;

    /**
     * True after recreation from a saved bundle. It makes onStart request the form again even when
     * a response was restored.
     */
    private boolean isRetained;


    public OptionsFragment()
    {

    }
    public static OptionsFragment newInstance()
    {
        OptionsFragment ret = new OptionsFragment();
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // After a restore, requests screen "D" with fields from addAndPrepareArrayOfFields(null,
        // null, false). This ignores any restored response.
        if(getUserVisibleHint() == true)
        {
            if(isRetained){
                RequestDataHolder holder = new RequestDataHolder("D", addAndPrepareArrayOfFields(null, null,false));
                initiateFormRequest(holder);
            }
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // hidden == false means the fragment has just been shown through a show transaction.
        if(hidden == false){
            // Neither restored nor cached: request the initial "D" form.
            if(!isRetained && retainedFormResponse == null)
            {
                RequestDataHolder holder = new RequestDataHolder("D", addAndPrepareArrayOfFields(null, null,false));
                initiateFormRequest(holder);

            }
            else if(retainedFormResponse != null){
                generateForm(retainedFormResponse);
                generateActions(retainedFormResponse);
            }
            else {
                RequestDataHolder holder = new RequestDataHolder("D", addAndPrepareArrayOfFields(null, null,false));
                initiateFormRequest(holder);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null){
            setRetainedFormResponse((FormResponse) savedInstanceState.getSerializable(OPTIONS_RESPONSE));
            isRetained = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(mainContainer == null)
        {
            // Inflating with a null root means the root element's layout params are not resolved
            // against a container. The tree is then reused across onCreateView calls.
            mainContainer = (FrameLayout) inflater.inflate(R.layout.fragment_calc,null);
            rootView = (LinearLayout) mainContainer.findViewById(R.id.rootView);
            overlapLayout = (FrameLayout) mainContainer.findViewById(R.id.overlapContainer);
            // Marks the form as already obtained before any response arrives; the calculator form
            // instead restores this flag from its bundle.
            setGotForm(true);

            setRootView(rootView);
            setOverlapLayout(overlapLayout);
            setActualScreen("D");
        }
        else
        {
            // Detaches the reused tree from its previous parent so the fragment manager can add it
            // again without throwing.
            if(mainContainer.getParent() != null)
            {
                ((ViewGroup)mainContainer.getParent()).removeView(mainContainer);
            }
        }

        return mainContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty listener makes the overlay clickable, so it absorbs taps while it is visible.
        overlapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The form flag is not saved; onCreateView sets it to true whenever a new instance first
        // inflates its view.
        generateViewMap();
        outState.putSerializable(OPTIONS_RESPONSE, retainedFormResponse );
    }
}
