/*
 * Displays a price-list result passed in the fragment arguments under "resultBundle", rendered by
 * the base class with screen code "P". onCreateView inflates a new tree on every call, installs
 * its toolbar as the activity's action bar with an up arrow, and registers the containers.
 * onActivityCreated then renders the response and hides the overlay. The host must be an
 * AppCompatActivity and the arguments must be set, otherwise the casts and lookups fail.
 */
package com.futuremind.calculator.ui.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.models.PriceListResponse;

public class PriceListFragment extends BaseFragment {
    private LinearLayout rootView;
    private FrameLayout overlapLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the form fragments, no view is cached; each call builds a fresh tree.
        RelativeLayout ret = (RelativeLayout) inflater.inflate(R.layout.pricelist_fragment_calc,container,false);
        Toolbar toolbar = (Toolbar) ret.findViewById(R.id.toolbar);
        // The layout must provide a Toolbar with id toolbar. It becomes the support action bar
        // showing the summary title and the up arrow.
        toolbar.setTitle(R.string.calc_summary_title);
        if (toolbar != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        }
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rootView = (LinearLayout) ret.findViewById(R.id.rootView);
        overlapLayout = (FrameLayout) ret.findViewById(R.id.overlapContainer);
        setRootView(rootView);
        setOverlapLayout(overlapLayout);
        setActualScreen("P");

        return ret;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The empty listener makes the overlay clickable so it blocks taps while shown.
        overlapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Requires a serialized PriceListResponse in the arguments. Results are generated before
        // the overlay is hidden, so the first visible frame already shows them.
        PriceListResponse response = (PriceListResponse)getArguments().getSerializable("resultBundle");
        generateResults(response);
        overlapLayout.setVisibility(View.GONE);
    }
}
