/*
 * Hosts the calculator form and options fragments declared in the layout, and switches between
 * them by hiding one and showing the other. It holds a map of interacted field values and a map of
 * view values, and exposes both through getters and setters. Both maps and the name of the visible
 * fragment are saved with the instance state and restored in onCreate, before the saved fragment
 * is shown again. Back navigation pops the fragment back stack first.
 */
package com.futuremind.calculator.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.futuremind.calculator.Globals;
import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.models.FieldValuesForRequest;
import com.futuremind.calculator.ui.fragments.CalcFormFragment;
import com.futuremind.calculator.ui.fragments.OptionsFragment;

import java.util.HashMap;

public class CalcActivity extends AppCompatActivity {

    private CalcFormFragment calcFormFragment;
    private OptionsFragment optionsFragment;

    /**
     * Public, and also exposed through accessors. It is replaced wholesale on restore and by
     * setInteractedFields, so anyone holding the old reference does not see the new map.
     */
    public HashMap<String, FieldValuesForRequest> interactedFields = new HashMap<>();
    private HashMap<String, Object> viewValues = new HashMap<>();

    /**
     * Starts on the form; only FORM_TAG and OPTIONS_TAG change what is shown.
     */
    private String currentFragment = Globals.FragmentTags.FORM_TAG;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calc);

        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setTitle(R.string.calc_title);

        if (toolbar != null) { setSupportActionBar(toolbar); }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        // Both fragments come from the layout, so they exist once setContentView has run, and
        // showFragment relies on both references being set.
        calcFormFragment = (CalcFormFragment) getSupportFragmentManager().findFragmentById(R.id.calcFormFragment);
        optionsFragment = (OptionsFragment) getSupportFragmentManager().findFragmentById(R.id.optionsFragment);


        // On recreation, the saved maps and fragment name replace the defaults, so the user
        // returns to the same fragment with the same values.
        if (savedInstanceState != null) {
            setViewValues((HashMap<String, Object>) savedInstanceState.getSerializable(Globals.ActivityPassers.VIEWS_HASH_MAP));
            this.currentFragment = savedInstanceState.getString(Globals.ActivityPassers.CURRENT_FRAGMENT);
            this.interactedFields = (HashMap<String, FieldValuesForRequest>) savedInstanceState.getSerializable(Globals.ActivityPassers.INTERACTED_FIELDS);
        }

        showFragment(currentFragment);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //back button in top bar
        if (id == android.R.id.home) {
            FragmentManager fm = getSupportFragmentManager();
            // The toolbar up button pops stacked fragments like back does. With an empty stack,
            // however, it closes the activity instead of returning from options to the form.
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack();
            } else {
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    //Saving instance of everything, when user switched apps, or there was inactivity etc.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every value put into viewValues must be Serializable for the bundle to be written.
        outState.putSerializable(Globals.ActivityPassers.VIEWS_HASH_MAP, viewValues);
        outState.putSerializable(Globals.ActivityPassers.CURRENT_FRAGMENT, currentFragment);
        outState.putSerializable(Globals.ActivityPassers.INTERACTED_FIELDS, interactedFields);
    }


    //fragment showing logic:
    public void showFragment(String fragmentToShow){

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // An unknown tag changes nothing: it commits an empty transaction and leaves
        // currentFragment as it was.
        if(fragmentToShow.equals(Globals.FragmentTags.FORM_TAG)){
            this.currentFragment = fragmentToShow;
            transaction.hide(optionsFragment);
            transaction.show(calcFormFragment);
        }
        else if(fragmentToShow.equals(Globals.FragmentTags.OPTIONS_TAG)){
            this.currentFragment = fragmentToShow;
            transaction.hide(calcFormFragment);
            transaction.show(optionsFragment);
        }

        transaction.commit();

    }


    public HashMap<String, Object> getViewValues() { return viewValues; }

    public void setViewValues(HashMap<String, Object> viewValues) { this.viewValues = viewValues; }

    public void setInteractedFields(HashMap<String, FieldValuesForRequest> interactedFields){ this.interactedFields = interactedFields; }

    public HashMap<String, FieldValuesForRequest> getInteractedFields(){ return interactedFields; }


    @Override
    public void onBackPressed() {

        // The order matters. The back stack is popped first; then, from the options screen, back
        // returns to the form; only from the form does it fall through to the default behaviour.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0){
            getSupportFragmentManager().popBackStack();
        }else if(optionsFragment.isVisible()){
            showFragment(Globals.FragmentTags.FORM_TAG);
        }else{
            super.onBackPressed();
        }

    }



}
