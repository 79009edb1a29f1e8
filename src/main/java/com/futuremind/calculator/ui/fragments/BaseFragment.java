/*
 * Builds a calculator form from server responses: each field in a FormResponse becomes an inflated
 * widget inside rootView, cached by field id in elementsInContainer so rebuilds reuse views
 * instead of inflating new ones. Interacting with a widget updates the activity's interacted-field
 * map and sends a new form request carrying every recorded field, and the response rebuilds the
 * form. Before each such request, generateViewMap copies widget states into the activity's
 * view-value map, which the builders read to restore a widget. Submit sends a price request, and a
 * successful result opens a PriceListFragment. Callers must set rootView, overlapLayout and
 * actualScreen before any request, and requests run through the spiceManager started in onAttach.
 */
package com.futuremind.calculator.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.futuremind.calculator.R;
import com.futuremind.calculator.rest.CalculatorSpiceService;
import com.futuremind.calculator.rest.models.Action;
import com.futuremind.calculator.rest.models.CityWithCode;
import com.futuremind.calculator.rest.models.Field;
import com.futuremind.calculator.rest.models.FieldValue;
import com.futuremind.calculator.rest.models.FieldValuesForRequest;
import com.futuremind.calculator.rest.models.FormResponse;
import com.futuremind.calculator.rest.models.PostCodeRetainer;
import com.futuremind.calculator.rest.models.PriceListResponse;
import com.futuremind.calculator.rest.models.PriceValue;
import com.futuremind.calculator.rest.models.RequestDataHolder;
import com.futuremind.calculator.rest.models.RequestPriceDataHolder;
import com.futuremind.calculator.rest.requests.FormRequest;
import com.futuremind.calculator.rest.requests.PriceListRequest;
import com.futuremind.calculator.ui.activity.CalcActivity;
import com.futuremind.calculator.ui.adapters.AutoCompleteCityAdapter;
import com.futuremind.calculator.ui.adapters.CitySpinnerArrayAdapter;
import com.futuremind.calculator.ui.adapters.SpinnerArrayAdapter;
import com.futuremind.calculator.ui.customs.views.ActionButton;
import com.futuremind.calculator.ui.customs.views.CalcSwitch;
import com.futuremind.calculator.ui.customs.views.CitySpinner;
import com.futuremind.calculator.ui.customs.views.NumberTextView;
import com.futuremind.calculator.ui.customs.views.PostAutoCompleteTextView;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Abstract base for calculator fragments; it holds no layout of its own, so a subclass hands in
 * the container and overlay through the setters.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Created and started in each onAttach and told to stop in onDetach, so requests can only be
     * executed between those two callbacks.
     */
    protected SpiceManager spiceManager;
    /**
     * Receives every form widget, the action buttons and result blocks; prepareElements empties it
     * on each form rebuild.
     */
    private LinearLayout rootView;
    /**
     * Overlay shown when a request starts and hidden by whichever success or failure callback
     * answers it.
     */
    private FrameLayout overlapLayout;
    /**
     * Last message shown, kept so the next message can cancel it first.
     */
    private Crouton crouton;
    /**
     * Screen code put into every form request sent from a widget listener and into the follow-up
     * request after the first form.
     */
    private String actualScreen;

    /**
     * Last form response whose code was 0.
     */
    public FormResponse retainedFormResponse;

    // specific types for actions TYPE_SUBMIT,TYPE_BACK, TYPE_OPTIONS
    public final String TYPE_SUBMIT="submit";
    public final String TYPE_BACK="back";
    public final String TYPE_OPTIONS="options";
    /**
     * A switch value equal to this string puts its label on the left side of a CalcSwitch; any
     * other value's label goes on the right.
     */
    public final String SWITCH_VALUE_K = "K";
    public final String DEFAULT_SCREEN="P";
    public final String OPTION_SCREEN="D";

    /**
     * Bundle key under which a successful PriceListResponse is handed to PriceListFragment.
     */
    public final String RESPONSE_FIELDS_BUNDLE = "resultBundle";

    /**
     * Maps a field id, plus the key "actionContainer", to its inflated layout. A null value means
     * the view for that id is not built yet. generateViewMap picks how to read each view from a
     * substring of its key.
     */
    public HashMap<String,View> elementsInContainer = new HashMap<String, View>();

    /**
     * False until the first form response with code 0 arrives; that response triggers one extra
     * request with two preset switch values.
     */
    public boolean gotForm=false;

    @Override
    public void onAttach (Activity activity){
        super.onAttach(activity);
        spiceManager = new SpiceManager(CalculatorSpiceService.class);
        spiceManager.start(getActivity());
    }

    @Override
    public void onDetach(){
        super.onDetach();
        spiceManager.shouldStop();
    }

    public void setRootView(LinearLayout rootView) {
        this.rootView = rootView;
    }

    public void setOverlapLayout(FrameLayout overlapLayout) {
        this.overlapLayout = overlapLayout;
    }

    public void setActualScreen(String actualScreen) {
        this.actualScreen = actualScreen;
    }

    public void setRetainedFormResponse(FormResponse retainedFormResponse) {
        this.retainedFormResponse = retainedFormResponse;
    }

    public void setGotForm(boolean gotForm) {
        this.gotForm = gotForm;
    }

    /**
     * Result goes to SpiceFormResponse, which hides the overlay and rebuilds the form on code 0.
     */
    public void initiateFormRequest(RequestDataHolder dataHolder){

        // The overlay stays visible until a request callback hides it.
        overlapLayout.setVisibility(View.VISIBLE);
        FormRequest formRequest = new FormRequest(dataHolder);
        spiceManager.execute(formRequest, new SpiceFormResponse());
    }

    /**
     * Same overlay pattern as form requests; the result goes to SpicePriceListResponse.
     */
    public void initiatePriceRequest(RequestPriceDataHolder priceDataHolder){

        overlapLayout.setVisibility(View.VISIBLE);
        PriceListRequest priceListRequest = new PriceListRequest(priceDataHolder);
        spiceManager.execute(priceListRequest, new SpicePriceListResponse());
    }

    /**
     * Updates the activity's interacted-field map, then returns all its values as a list for a
     * request. With add true the entry for id is stored or replaced, with add false it is removed,
     * and a null id leaves the map as it is. Submit calls this with (null, null, false) to read
     * every field without changing any.
     */
    public ArrayList<FieldValuesForRequest> addAndPrepareArrayOfFields(String id,FieldValuesForRequest newField, boolean add){

        if(id != null && add){
            ((CalcActivity)getActivity()).getInteractedFields().put(id,newField);
        }
        else if( id != null && !add){
            ((CalcActivity)getActivity()).getInteractedFields().remove(id);
        }

        ArrayList<FieldValuesForRequest> fieldsToAdd = new ArrayList<FieldValuesForRequest>();
        // i always equals the list's size, so add(i, ...) appends and the list follows the map's
        // iteration order.
        int i = 0;
        for(Map.Entry<String, FieldValuesForRequest> entry : ((CalcActivity) getActivity()).getInteractedFields().entrySet()){
            fieldsToAdd.add(i,entry.getValue());
            i++;
        }
        // Captures the current widget states before the request is sent, so the rebuild the
        // response triggers can restore them.
        generateViewMap();
        return fieldsToAdd;
    }

    /**
     * Widgets are added to rootView in the response's field order. A field whose type matches none
     * of the six names gets no view, though its id still has a null entry in elementsInContainer.
     */
    public void generateForm(FormResponse formResponse){
        Iterator<Field> it = formResponse.getFields().iterator();
        // Must run before the loop: it clears rootView and narrows the cache to the new field ids,
        // and the builders rely on the cache to decide between reuse and inflation.
        elementsInContainer = prepareElements(formResponse.getFields());

        while (it.hasNext()){
            Field field = it.next();
            if(field.type.equals("label")){
                buildLabel(field);
            }
            else if(field.type.equals("select")){
                buildSelect(field);
            }
            else if(field.type.equals("switch")){
                buildSwitch(field);
            }
            else if(field.type.equals("checkbox")){
                buildCheckbox(field);
            }
            else if(field.type.equals("postcode")){
                buildPostcode(field);
            }
            else if(field.type.equals("number")){
                buildNumber(field);
            }
        }
    }

    /**
     * The button row is cached under "actionContainer", but prepareElements drops that key because
     * it is not a field id. So when generateForm runs first, as in the form callback, buttons are
     * inflated again from the new action list, and the cached branch only serves back-to-back
     * calls.
     */
    public void generateActions(FormResponse formResponse){
        Iterator<Action> it = formResponse.getActions().iterator();
        LinearLayout actionsContainer = null;
        if(elementsInContainer.get("actionContainer") == null){
            actionsContainer = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.actions_layout,rootView, false);
            while (it.hasNext()){
                Action action = it.next();
                ActionButton actionBtn = (ActionButton) LayoutInflater.from(getActivity()).inflate(R.layout.action_btn_layout,rootView, false);
                // Any type other than submit or options gets the back label.
                if (action.getType().equals(TYPE_SUBMIT)){
                    actionBtn.setText(getString(R.string.action_submit));
                }
                else if (action.getType().equals(TYPE_OPTIONS)){
                    actionBtn.setText(getString(R.string.action_settings));
                }
                else{
                    actionBtn.setText(getString(R.string.action_back));
                }
                actionBtn.setScreen(action.getScreen());
                actionBtn.setType(action.getType());

                actionBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing focus makes a focused number field lose focus, so its listener
                        // records the typed value in the interacted fields before submit reads
                        // them.
                        rootView.clearFocus();
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        ActionButton btn = (ActionButton) v;
                        if(btn.getType().equals("submit")){
                            // Sends every interacted field as recorded, without adding or removing
                            // one.
                            initiatePriceRequest(new RequestPriceDataHolder(addAndPrepareArrayOfFields(null, null, false)));
                        }
                        else if(btn.getType().equals("options")){
                            ((CalcActivity) getActivity()).showFragment("optionsFragment");
                        }
                        else if(btn.getType().equals("back")){
                            // From the options fragment, back returns to the calc form; from
                            // anywhere else it finishes the activity.
                            Fragment fragment = fm.findFragmentByTag("optionsFragment");
                            if(fragment.isVisible()){
                                ((CalcActivity)getActivity()).showFragment("calcFormFragment");
                            }
                            else{
                                getActivity().finish();
                            }
                        }
                    }
                });
                actionsContainer.addView(actionBtn);
            }
            elementsInContainer.put("actionContainer", actionsContainer);
        }
        else{
            actionsContainer = (LinearLayout) elementsInContainer.get("actionContainer");
        }
        // Added after the field widgets, so the buttons sit below the form.
        rootView.addView(actionsContainer);

    }

    /**
     * Returns a map with one key per field id in the response, holding the cached view for that id
     * or null if it has none. Ids that are no longer in the response, including "actionContainer",
     * drop out. Example: cache {a, b, actionContainer} with fields [b, c] gives {b: cached view,
     * c: null}.
     */
    private HashMap<String,View> prepareElements(ArrayList<Field> fields){
        HashMap<String,View> elementsToDestroy = new HashMap<String, View>();
        HashMap<String,View> elementsToRetain = new HashMap<String, View>();

        for(Field field : fields){
            String id = field.getId();
            if(elementsInContainer.get(id) != null)
                elementsToRetain.put(id,elementsInContainer.get(id));
            else
                elementsToRetain.put(id,null);
        }

        for (Map.Entry<String,View> oldField : elementsInContainer.entrySet()){
            if(elementsToRetain.containsKey(oldField.getKey()))
                elementsToRetain.put(oldField.getKey(), oldField.getValue());
            else
                elementsToDestroy.put(oldField.getKey(), oldField.getValue());
        }

        // Detaching every view lets cached views be added again; Android refuses to add a view
        // that still has a parent.
        rootView.removeAllViews();

        return elementsToRetain;
    }

    /*
    * brief build checkbox with label and set onClickListener
     */
    public void buildCheckbox(final Field field){
        // The click listener is attached only when the view is first inflated; a reused view keeps
        // the listener it already has.
        LinearLayout checkbox = null;
        Switch switchBox = null;
        if(elementsInContainer.get(field.getId()) == null){
            checkbox = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.checkbox_layout,rootView, false);
            TextView checkboxLabel = (TextView) checkbox.findViewById(R.id.boxLabel);
            checkboxLabel.setText(field.getLabel());
            switchBox = (Switch) checkbox.findViewById(R.id.switchBox);

            switchBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> fieldsList = new ArrayList<String>();
                    // Checked records the single value "true"; unchecked removes the field, so
                    // later requests omit it.
                    if(((Switch)v).isChecked()){
                        insertObjectToRetain(field.getId(),true);
                        fieldsList.add(0,"true");
                        initiateFormRequest(new RequestDataHolder(actualScreen,
                                addAndPrepareArrayOfFields(field.getId(),
                                        new FieldValuesForRequest(field.getId(), fieldsList), true)));
                    }
                    else{
                        insertObjectToRetain(field.getId(),false);
                        initiateFormRequest(new RequestDataHolder(actualScreen,
                                addAndPrepareArrayOfFields(field.getId(), null, false)));
                    }
                }
            });

            elementsInContainer.put(field.getId(),checkbox);
        }
        else {
            checkbox = (LinearLayout) elementsInContainer.get(field.getId());
            switchBox = (Switch) checkbox.findViewById(R.id.switchBox);
        }
        // Restores the Boolean that generateViewMap stored for this id. setChecked does not call
        // the click listener, so restoring sends no request.
        if(((CalcActivity)getActivity()).getViewValues() != null && ((CalcActivity)getActivity()).getViewValues().get(field.getId()) != null ){
            switchBox.setChecked((Boolean)((CalcActivity)getActivity()).getViewValues().get(field.getId()));
        }
        rootView.addView(checkbox);
    }

    /*
    * brief build label(text with custom layout)
    */
    public void buildLabel(Field field){
        // Labels have no listener and hold no state, so they are only inflated once and re-added.
        LinearLayout label = null;
        if (elementsInContainer.get(field.getId()) == null) {
            label = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.label_layout, rootView, false);
            TextView labelText = (TextView) label.findViewById(R.id.mainLabel);
            labelText.setText(field.getLabel());
            elementsInContainer.put(field.getId(), label);
        } else {
            label = (LinearLayout) elementsInContainer.get(field.getId());
        }
        rootView.addView(label);
    }

    /*
    * brief build special field where numbers can be typed
    */public void buildNumber(final Field field) {

        // Inflates once with the field's limits and a listener; on reuse only the restore below
        // runs.
        LinearLayout numberLayout = null;
        NumberTextView numberTextView = null;

        if(elementsInContainer.get(field.getId()) == null){
            numberLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.number_layout, rootView, false);
            TextView numberText = (TextView) numberLayout.findViewById(R.id.numberLabel);
            numberText.setText(field.getLabel());

            numberTextView = (NumberTextView) numberLayout.findViewById(R.id.numberView);
            numberTextView.setMax(field.getMax());
            numberTextView.setUnits(field.getUnits());
            numberTextView.setFraction(field.getFraction());
            // Starts at "0"; any further formatting belongs to NumberTextView.
            numberTextView.setText("0");
            final NumberTextView finalNumberTextView = numberTextView;
            numberTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Acts only when focus is lost, so one request goes out per edit. Example:
                    // units "kg" and text "12,50 kg" give "12.50". The value "0.00" sends nothing.
                    if(!hasFocus){
                        ArrayList<String> fieldsList = new ArrayList<String>();
                        String numberToString = finalNumberTextView.getText().toString();
                        numberToString = numberToString.replace(" "+field.getUnits(),"");
                        numberToString = numberToString.replace(",",".");
                        if(!numberToString.equals("0.00")){
                            insertObjectToRetain(field.getId(),numberToString);
                            fieldsList.add(0,numberToString);
                            initiateFormRequest(new RequestDataHolder(actualScreen,
                                    addAndPrepareArrayOfFields(field.getId(),
                                            new FieldValuesForRequest(field.getId(), fieldsList), true)));
                        }
                    }
                }
            });
            elementsInContainer.put(field.getId(),numberLayout);
        }
        else {
            numberLayout = (LinearLayout) elementsInContainer.get(field.getId());
            numberTextView = (NumberTextView) numberLayout.findViewById(R.id.numberView);
        }
        // Restores the String that generateViewMap stored from the field's text.
        if(((CalcActivity)getActivity()).getViewValues() != null && ((CalcActivity)getActivity()).getViewValues().get(field.getId()) != null ){
            numberTextView.setText((String) ((CalcActivity) getActivity()).getViewValues().get(field.getId()));
        }
        rootView.addView(numberLayout);
    }

    /*
    * brief build simple spinner with label
    */
    public void buildSelect(final Field field) {

        // The adapter and listener are set up only on first inflation; a reused spinner keeps
        // them.
        LinearLayout selectLayout = null;
        Spinner spinner = null;
        if(elementsInContainer.get(field.getId()) == null){
            selectLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.select_layout, rootView, false);
            TextView selectText = (TextView) selectLayout.findViewById(R.id.selectLabel);
            selectText.setText(field.getLabel());

            spinner = (Spinner) selectLayout.findViewById(R.id.selectSpinner);

            // A blank entry at position 0 lets the user pick nothing; real values start at
            // position 1.
            ArrayList<FieldValue> valuesList = new ArrayList<FieldValue>();
            FieldValue empty = new FieldValue();
            empty.value = "";
            empty.label = "";
            valuesList.add(empty);

            valuesList.addAll(field.getValues());

            SpinnerArrayAdapter spinnerArrayAdapter = new SpinnerArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, valuesList);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_item);
            spinner.setAdapter(spinnerArrayAdapter);

            final Spinner selectSpinner = spinner;
            // The listener is registered in a Runnable posted to the spinner, so any selection
            // reported before that Runnable runs reaches no listener.
            spinner.post(new Runnable() {
                @Override
                public void run() {
                    selectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // A real value replaces this field's entry in the interacted map;
                            // position 0 removes the entry.
                            if (position > 0) {
                                ArrayList<String> fieldsList = new ArrayList<String>();
                                FieldValue newField = (FieldValue)parent.getItemAtPosition(position);
                                fieldsList.add(newField.getValue());
                                initiateFormRequest(new RequestDataHolder(actualScreen,
                                        addAndPrepareArrayOfFields(field.getId(), new FieldValuesForRequest(field.getId(), fieldsList), true)));
                            } else {
                                FieldValue deletedField = (FieldValue)parent.getItemAtPosition(position);
                                ArrayList<String> fieldsList = new ArrayList<String>();
                                fieldsList.add(deletedField.getValue());
                                initiateFormRequest(new RequestDataHolder(actualScreen,
                                        addAndPrepareArrayOfFields(field.getId(), null, false)));
                            }
                            // Stores the position, not the value, because restoring calls
                            // setSelection with it.
                            insertObjectToRetain(field.getId(),position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                }
            });
            elementsInContainer.put(field.getId(),selectLayout);
        }
        else{
            selectLayout = (LinearLayout) elementsInContainer.get(field.getId());
            spinner = (Spinner) selectLayout.findViewById(R.id.selectSpinner);
        }

        if(((CalcActivity)getActivity()).getViewValues() != null && ((CalcActivity)getActivity()).getViewValues().get(field.getId()) != null ){
            // Expects the Integer position that generateViewMap stored from
            // getSelectedItemPosition.
            spinner.setSelection((Integer)((CalcActivity) getActivity()).getViewValues().get(field.getId()));
        }
        rootView.addView(selectLayout);
    }

    /*
    * brief build switch component
    */
    public void buildSwitch(final Field field) {
        // Inflated once with labels and listener; reuse skips to the restore below.
        LinearLayout switchLayout = null;
        CalcSwitch switchView = null;
        if(elementsInContainer.get(field.getId()) == null){
            switchLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.switch_layout, rootView, false);
            TextView switchText = (TextView) switchLayout.findViewById(R.id.switchLabel);
            switchText.setText(field.getLabel());

            switchView = (CalcSwitch) switchLayout.findViewById(R.id.switchView);

            // If several values differ from the left-side value, the last one's label ends on the
            // right.
            for (FieldValue val : field.getValues()) {
                if (val.getValue().equals(SWITCH_VALUE_K)) {
                    switchView.setLeftText(val.getLabel());
                } else {
                    switchView.setRightText(val.getLabel());
                }
            }
            switchView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ArrayList<String> fieldsList = new ArrayList<String>();
                    CalcSwitch clickedSwitch = (CalcSwitch) v;
                    // The value sent is picked by list position, index 0 when the right side was
                    // selected and index 1 otherwise, not by which label matched SWITCH_VALUE_K.
                    // The field needs at least two values.
                    if (clickedSwitch.getRightView().isSelected()) {
                        insertObjectToRetain(field.getId(),false);
                        clickedSwitch.swap();
                        FieldValue value = (FieldValue) field.getValues().get(0);
                        fieldsList.add(value.getValue());
                        initiateFormRequest(new RequestDataHolder(actualScreen,
                                addAndPrepareArrayOfFields(field.getId(),
                                        new FieldValuesForRequest(field.getId(), fieldsList), true)));


                    } else {
                        insertObjectToRetain(field.getId(),true);
                        clickedSwitch.swap();
                        FieldValue value = (FieldValue) field.getValues().get(1);
                        fieldsList.add(value.getValue());
                        initiateFormRequest(new RequestDataHolder(actualScreen,
                                addAndPrepareArrayOfFields(field.getId(),
                                        new FieldValuesForRequest(field.getId(), fieldsList), true)));
                    }
                }
            });
            elementsInContainer.put(field.getId(),switchLayout);
        }
        else{
            switchLayout = (LinearLayout) elementsInContainer.get(field.getId());
            switchView = (CalcSwitch) switchLayout.findViewById(R.id.switchView);
        }

        // Only a stored true calls swap; a false leaves the switch as it was inflated or as it
        // stood when reused.
        if(((CalcActivity)getActivity()).getViewValues() != null && ((CalcActivity)getActivity()).getViewValues().get(field.getId()) != null ){
            boolean viewValue = ((Boolean)((CalcActivity)getActivity()).getViewValues().get(field.getId()));
            if(viewValue){
                switchView.swap(viewValue);
            }
        }
        rootView.addView(switchLayout);
    }

    /*
    * brief build auto complete with spinner for city name
    */
    public void buildPostcode(final Field field){
        // Pairs a postcode autocomplete with a city spinner whose choice is what gets sent.
        LinearLayout postLayout = null;
        CitySpinner citySpinner = null;
        PostAutoCompleteTextView postalCodeTextview = null;
        CitySpinnerArrayAdapter spinnerAdapter = null;

        if(elementsInContainer.get(field.getId()) == null) {
            postLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.postcode_layout, rootView, false);
            TextView postText = (TextView) postLayout.findViewById(R.id.postTextView);
            // Picks the sender or receiver label text depending on whether the server label
            // contains the given substring; any other label gets the receiver text.
            if (field.getLabel().contains("nadawcy"))
                postText.setText(getString(R.string.sender_postcode_label));
            else
                postText.setText(getString(R.string.receiver_postcode_label));

            citySpinner = (CitySpinner) postLayout.findViewById(R.id.citySpinner);
            // The city spinner starts empty; the autocomplete adapter fills it through the
            // listeners wired below.
            spinnerAdapter = new CitySpinnerArrayAdapter(getActivity(), new ArrayList<CityWithCode>(), citySpinner);
            citySpinner.setAdapter(spinnerAdapter);

            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Sends two values in order: the code, then the city.
                    CityWithCode cityWithCode = (CityWithCode) parent.getItemAtPosition(position);
                    ArrayList<String> fieldsList = new ArrayList<String>();
                    fieldsList.add(cityWithCode.getCode());
                    fieldsList.add(cityWithCode.getCity());
                    initiateFormRequest(new RequestDataHolder(actualScreen,
                            addAndPrepareArrayOfFields(field.getId(),
                                    new FieldValuesForRequest(field.getId(), fieldsList), true)));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            postalCodeTextview = (PostAutoCompleteTextView) postLayout.findViewById(R.id.postAutoComplete);
            // Ties the text view to this field's id, the same key used in elementsInContainer.
            postalCodeTextview.setContainerId(field.getId());
            postalCodeTextview.setHint(field.getLabel());

            AutoCompleteCityAdapter autoCompleteAdapter = new AutoCompleteCityAdapter(getActivity());
            postalCodeTextview.setAdapter(autoCompleteAdapter);

            postalCodeTextview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> av, View arg1, int index, long arg3) {
                    // finding current city spinner adapter
                    CitySpinnerArrayAdapter spinnerArrayAdapter = findSpinnerAdapter(field.getId());
                    // The adapter is looked up through elementsInContainer when the user clicks,
                    // so it is whatever spinner is cached for the field's id at that moment.
                    spinnerArrayAdapter.choseCity(index);

                }
            });
            // Wires the autocomplete adapter to the spinner adapter, for the chosen city, and to
            // the spinner, for a newly filled list.
            autoCompleteAdapter.setCitySelectedListener(spinnerAdapter);
            autoCompleteAdapter.setArrayPopulatedListener(citySpinner);
            elementsInContainer.put(field.getId(),postLayout);
        }
        else {
            postLayout = (LinearLayout) elementsInContainer.get(field.getId());
            citySpinner = (CitySpinner) postLayout.findViewById(R.id.citySpinner);
            postalCodeTextview = (PostAutoCompleteTextView) postLayout.findViewById(R.id.postAutoComplete);
        }

        // Restores both postcode text and spinner position from the PostCodeRetainer that
        // generateViewMap saved.
        if(((CalcActivity)getActivity()).getViewValues() != null && ((CalcActivity)getActivity()).getViewValues().get(field.getId()) != null ){
            PostCodeRetainer retainer = (PostCodeRetainer) ((CalcActivity)getActivity()).getViewValues().get(field.getId());
            postalCodeTextview.setText(retainer.getPostcode());
            citySpinner.setPostion(retainer.getSpinnerPosition());
        }
        rootView.addView(postLayout);
    }

    /**
     * Returns null when no view is cached for the id; otherwise the CitySpinner adapter inside
     * that container.
     */
    public CitySpinnerArrayAdapter findSpinnerAdapter(String containerId){
        View container = elementsInContainer.get(containerId);
        if(container != null){
            CitySpinner spinner = (CitySpinner)container.findViewById(R.id.citySpinner);
            CitySpinnerArrayAdapter arrayAdapter = (CitySpinnerArrayAdapter)spinner.getAdapter();
            return arrayAdapter;
        }
        return null;
    }

    /*
    * brief build results of calculations
    */
    public void generateResults(PriceListResponse priceListResponse){
        // Results are not cached: each call inflates a new block and appends it to rootView.
        Iterator<PriceValue> results = priceListResponse.getPriceValues().iterator();
        LinearLayout priceListLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.result_layout,rootView, false);
        while (results.hasNext()) {
            PriceValue pv = results.next();
            LinearLayout priceValueLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.result_element_layout, priceListLayout, false);
            TextView resultName = (TextView) priceValueLayout.findViewById(R.id.resultName);
            resultName.setText(pv.getPriceName());

            TextView resultPrice = (TextView) priceValueLayout.findViewById(R.id.resultPrice);
            TextView resultNotes = (TextView) priceValueLayout.findViewById(R.id.resultNotes);
            // Fixed two decimals with at least one integer digit, for example 12.5 becomes "12.50"
            // and 0.456 becomes "0.46".
            DecimalFormat formatter = new DecimalFormat("#####0.00");
            String priceWithZl = formatter.format(pv.getGrossPrice());
            resultPrice.setText(priceWithZl + " zł");
            resultNotes.setText(pv.getNotes());

            // The extra-services line is filled only for a non-null, positive amount; otherwise it
            // keeps whatever text the layout gives it.
            if (pv.getGrossPriceOfAdditionalServices() != null) {
                if (pv.getGrossPriceOfAdditionalServices() > 0.0) {
                    TextView addtitonalServicesPriceTextView = (TextView) priceValueLayout.findViewById(R.id.additionalServicesPrice);
                    String advancedPriceAsString = formatter.format(pv.getGrossPriceOfAdditionalServices());
                    addtitonalServicesPriceTextView.setText("Usługi dodatkowe: " + advancedPriceAsString + " zł");
                }
            }
            TextView addtitionalServicesDetailsTextView = (TextView) priceValueLayout.findViewById(R.id.additionalServicesDetails);
            addtitionalServicesDetailsTextView.setText(pv.getDetailsOfAdditionalServices());

            TextView backToOptionsText = (TextView) priceValueLayout.findViewById(R.id.goBackToOptions);
            backToOptionsText.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Pops the top back-stack entry, if there is one, before showing the options
                    // fragment.
                    if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                    ((CalcActivity) getActivity()).showFragment("optionsFragment");
                }
            });
            priceListLayout.addView(priceValueLayout);
        }
        rootView.addView(priceListLayout);
    }

    /*
    * brief add value to hashmap, makes possible "remember" all fields values
    */
    private void insertObjectToRetain(String field,Object o){
        // Only replaces a value already stored and not null for this field; new keys are only
        // added by generateViewMap.
        if(((CalcActivity)getActivity()).getViewValues() != null && ((CalcActivity)getActivity()).getViewValues().get(field) != null ){
            ((CalcActivity) getActivity()).getViewValues().put(field,o);
        }
    }

    /**
     * Handles form responses: hides the overlay, then shows an error or rebuilds the form.
     */
    private class SpiceFormResponse implements RequestListener<FormResponse> {

        @Override
        public void onRequestSuccess(FormResponse formResponse) {
            overlapLayout.setVisibility(View.GONE);
            // A null response gets the same message as a failed connection.
            if(formResponse == null){
                showCroutonInfo(getString(R.string.server_error_no_connection));
            }
            else if(formResponse.code == 0) {
                // Form is rebuilt before the actions, because generateForm empties rootView and
                // the buttons must follow the fields.
                retainedFormResponse = formResponse;
                generateForm(formResponse);
                generateActions(formResponse);
                // Runs once, after the first good form: both preset switch fields are sent with
                // value "K" and also stored in the interacted map, so every later request includes
                // them.
                if(!gotForm){
                    gotForm=true;
                    RequestDataHolder dataHolder = new RequestDataHolder();
                    dataHolder.screen = actualScreen;
                    ArrayList<String> values = new ArrayList<String>();
                    values.add("K");
                    FieldValuesForRequest oneField = new FieldValuesForRequest("pCennik()1()switch",values);
                    FieldValuesForRequest twoField = new FieldValuesForRequest("pOdbior()2()switch",values);
                    dataHolder.fieldValues.add(oneField);
                    dataHolder.fieldValues.add(twoField);
                    ((CalcActivity) getActivity()).getInteractedFields().put("pCennik()1()switch",new FieldValuesForRequest("pCennik()1()switch",values));
                    ((CalcActivity) getActivity()).getInteractedFields().put("pOdbior()2()switch",new FieldValuesForRequest("pOdbior()2()switch",values));
                    initiateFormRequest(dataHolder);

                }
            }
            else if(formResponse.code == 1){
                // Code 1 shows a fixed error string; codes 2 to 4 show the server's message, and
                // any other nonzero code shows nothing.
                showCroutonInfo(getString(R.string.server_error_info));
            }
            else if(formResponse.code == 2){
                showCroutonInfo(formResponse.getMessage());
            }
            else if(formResponse.code == 3){
                showCroutonInfo(formResponse.getMessage());
            }
            else if(formResponse.code ==4){
                showCroutonInfo(formResponse.getMessage());
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            // A request failure gets the same message as a null response.
            overlapLayout.setVisibility(View.GONE);
            showCroutonInfo(getString(R.string.server_error_no_connection));
        }
    }

    /**
     * Handles price responses the same way as form responses, except that code 0 opens a result
     * fragment.
     */
    private class SpicePriceListResponse implements RequestListener<PriceListResponse>
    {
        @Override
        public void onRequestSuccess(PriceListResponse priceListResponse) {
            overlapLayout.setVisibility(View.GONE);
            if(priceListResponse == null){
                showCroutonInfo(getString(R.string.server_error_no_connection));
            }
            else if(priceListResponse.code == 0){
                // The result fragment is added on top of the container and put on the back stack,
                // so back removes it and the form underneath remains.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                Bundle resultBundle = new Bundle();
                resultBundle.putSerializable(RESPONSE_FIELDS_BUNDLE,priceListResponse);
                Fragment fragment = new PriceListFragment();
                fragment.setArguments(resultBundle);

                ft.add(R.id.container,fragment,"priceListFragment").addToBackStack("priceListFragment").commit();
            }
            else if(priceListResponse.code == 1){
                showCroutonInfo(getString(R.string.server_error_info));
            }
            else if(priceListResponse.code == 2){
                showCroutonInfo(priceListResponse.getMessage());
            }
            else if(priceListResponse.code == 3){
                showCroutonInfo(priceListResponse.getMessage());
            }
            else if(priceListResponse.code == 4){
                showCroutonInfo(priceListResponse.getMessage());
            }
        }

        @Override
        public void onRequestFailure(SpiceException spiceException) {
            overlapLayout.setVisibility(View.GONE);
            showCroutonInfo(getString(R.string.server_error_no_connection));
        }
    }

    private void showCroutonInfo(String messageToShow) {
        // Cancelling first keeps at most one of these messages from this fragment on screen.
        if(crouton != null){
            crouton.cancel();
        }
        crouton = Crouton.makeText(getActivity(), messageToShow, Style.ALERT);
        crouton.show();
    }

    /**
     * Reads each cached widget into the activity's view values under its id. The kind is chosen
     * from the key, first match in this order: checkbox, select, switch, number, postcode, so a
     * key containing both "checkbox" and "switch" is read as a checkbox. Keys matching none, such
     * as "actionContainer", are skipped. The stored types (Boolean, Integer, Boolean, String,
     * PostCodeRetainer) are the ones the builders cast to.
     */
    public void generateViewMap(){
        for(Map.Entry<String,View> element : elementsInContainer.entrySet()) {

            if(element.getKey().contains("checkbox")){
                Switch switchBox = (Switch)element.getValue().findViewById(R.id.switchBox);
                ((HashMap) ((CalcActivity) getActivity()).getViewValues()).put(element.getKey(), switchBox.isChecked());
            }
            else if(element.getKey().contains("select")){
                Spinner selectSpinner = (Spinner)element.getValue().findViewById(R.id.selectSpinner);
                int selectedPos = selectSpinner.getSelectedItemPosition();
                ((HashMap) ((CalcActivity) getActivity()).getViewValues()).put(element.getKey(), selectedPos);
            }
            else if(element.getKey().contains("switch")){
                CalcSwitch calcSwitch = (CalcSwitch)element.getValue().findViewById(R.id.switchView);
                TextView leftView = calcSwitch.getLeftView();
                // Stored as true when the left view is not selected; buildSwitch restores by
                // calling swap only on true.
                boolean isK = !leftView.isSelected();
                ((HashMap) ((CalcActivity) getActivity()).getViewValues()).put(element.getKey(), isK);
            }
            else if(element.getKey().contains("number")){
                EditText numberTextView = (EditText)element.getValue().findViewById(R.id.numberView);
                String numberString = numberTextView.getText().toString();
                ((HashMap) ((CalcActivity) getActivity()).getViewValues()).put(element.getKey(), numberString);
            }
            else if(element.getKey().contains("postcode")){
                CitySpinner citySpinner = (CitySpinner)element.getValue().findViewById(R.id.citySpinner);
                // Saves the spinner position with the typed text so both can be restored together.
                int selectedPos = citySpinner.getSelectedItemPosition();
                PostAutoCompleteTextView postCodeTextView = (PostAutoCompleteTextView)element.getValue().findViewById(R.id.postAutoComplete);
                String postCodeText = postCodeTextView.getText().toString();
                PostCodeRetainer retainer = new PostCodeRetainer(postCodeText,selectedPos);
                ((HashMap) ((CalcActivity) getActivity()).getViewValues()).put(element.getKey(), retainer);
            }
        }
    }
}
