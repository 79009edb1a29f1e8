/*
 * Builds a price-calculator form at runtime from JSON field descriptions fetched by
 * CalcFieldsTask, and posts the form state back whenever a checkbox changes so the reply can add
 * further fields. Each created view is tagged with its field "id"; addFields uses the tag to skip
 * fields already shown, and getJsonFromFields uses it to find values to send. The fragment is
 * retained, so onCreate fetches the starting fields once, while onCreateView rebuilds the form in
 * each new container from the state of the old one. Requests are asynchronous, so each reply is
 * merged into whichever container exists when it arrives.
 */
package pl.renririo.cyvarix.modules.calculator;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renririo.cyvarix.R;

public class FragmentCalculator extends Fragment {

    private static final String TAG = "FragmentCalc";
    /**
     * Top-level group of the form, replaced on every onCreateView; addFields and getJsonFromFields
     * start from it.
     */
    private ViewGroup container;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_calculator, container, false);

        // The old container is kept before replacement because its views still hold the checkbox
        // states that are serialized for the rebuild request.
        ViewGroup oldContainer = this.container;
        this.container = (ViewGroup) view.findViewById(R.id.container);
        if (oldContainer != null) {
            // The view was recreated for a retained instance, so rebuild the form from the old state.
            new CalcFieldsTask(this).execute(getJsonFromFields(oldContainer).toString());
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Sends no values, so the reply is the starting field list; a retained instance runs this
        // only once.
        new CalcFieldsTask(this).execute("[]");
    }


    public void addFields(JSONArray jsonArray) {
       addFields(container, jsonArray);
    }

    /**
     * For each field, looks for a view tagged with its id anywhere under root. A new field is
     * built by its "typ" and appended, an unknown type adds nothing, and an existing fieldset
     * merges any "dane" children recursively, so repeated replies only add what is missing.
     * Example: with "a" already shown, [{"id":"a"},{"id":"b","typ":"fieldset","dane":[...]}] skips
     * a and builds b with its children. A JSON error skips only that item.
     */
    private void addFields(ViewGroup root, JSONArray jsonArray) {
        for (int i =0; i< jsonArray.length(); i++) {
            View view = null;
            JSONObject jsonObject = null;
            try {
                jsonObject = jsonArray.getJSONObject(i);
                //No place for field yet
                View existing = root.findViewWithTag(jsonObject.getString("id"));
                if (existing == null) {
                    String type = jsonObject.getString("typ");
                    if (type.equals(CalcApiMetaData.TYPE_FIELDSET)) {
                        view = makeFieldset(jsonObject);
                    } else if (type.equals(CalcApiMetaData.TYPE_CHECKBOX)) {
                            view = makeCheckBox(jsonObject);
                    } else if (type.equals(CalcApiMetaData.TYPE_SELECT)) {
                        view = makeSpinner(jsonObject);
                    } else if (type.equals(CalcApiMetaData.TYPE_TEXT)) {
                        view = makeTextView(jsonObject);
                    }
                    if (view != null) {
                        root.addView(view);
                    }
                } else if (existing instanceof LinearLayout && jsonObject.optJSONArray("dane") != null) {
                    addFields((ViewGroup) existing, jsonObject.optJSONArray("dane"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void deleteFields(JSONArray jsonArray) {
        deleteFields(container, jsonArray);
    }

    private void deleteFields(ViewGroup root, JSONArray jsonArray) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View childView = root.getChildAt(i);
            String id = (String) childView.getTag();
        }

    }

    /**
     * The label becomes the hint; text typed here is not read by getJsonFromFields.
     */
    private View makeTextView(JSONObject field) throws JSONException {
        EditText txt = new EditText(getActivity());
        txt.setTag(field.getString("id"));
        txt.setHint(field.getString("etykieta"));

        return txt;
    }

    /**
     * Options come from the "dane" labels in order; their ids are not kept, and with no listener a
     * new selection sends no request.
     */
    private View makeSpinner(JSONObject field) throws JSONException {
        Spinner spinner = new Spinner(getActivity());
        spinner.setTag(field.getString("id"));

        if (field.optJSONArray("dane") != null) {
            JSONArray options = field.getJSONArray("dane");

            ArrayList<String> spinnerArray = new ArrayList<String>();

            for(int i=0; i<options.length(); i++ ) {
                JSONObject object = options.getJSONObject(i);
                spinnerArray.add(object.getString("etykieta"));
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, spinnerArray);
            spinner.setAdapter(spinnerArrayAdapter);
        }

        return spinner;
    }

    private View makeCheckBox(JSONObject field) throws JSONException{
        CheckBox check = new CheckBox(getActivity());
        check.setTag(field.getString("id"));
        check.setText(field.getString("etykieta"));
        // Every toggle posts the full current state through CalcFieldsTask.
        check.setOnCheckedChangeListener(new CheckBoxChangedListener(this));

        return check;
    }

    /**
     * Vertical layout whose first child is an untagged header TextView, which getJsonFromFields
     * therefore skips; nested fields are built by addFields with this layout as root.
     */
    private View makeFieldset(JSONObject field) throws JSONException {
        Log.v(TAG, "make fieldset: "+field);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setTag(field.getString("id"));

        View header = new TextView(getActivity());
        layout.addView(header);
        ((TextView)header).setText(field.getString("etykieta"));

        if (field.optJSONArray("dane") != null)
            addFields(layout, field.optJSONArray("dane"));

        return layout;
    }

    /**
     * Several quick toggles start several tasks, and every reply is merged by addFields.
     */
    private static class CheckBoxChangedListener implements CompoundButton.OnCheckedChangeListener {
        FragmentCalculator frag;

        public CheckBoxChangedListener(FragmentCalculator f) {
            frag = f;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            new CalcFieldsTask(frag).execute(frag.getJsonFromFields().toString());
        }
    }

    public JSONArray getJsonFromFields() {
        return getJsonFromFields(container);
    }

    /**
     * Emits {"id", "wartosc"} for each tagged checkbox and flattens fieldsets into the same array,
     * so nesting is not sent. Example: checked "a" plus fieldset "b" holding unchecked "c" gives
     * [{"id":"a","wartosc":true},{"id":"c","wartosc":false}]. Untagged children are skipped.
     */
    private JSONArray getJsonFromFields(ViewGroup root) {
        JSONArray jsonArray = new JSONArray();

        for (int i=0; i<root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            String id = (String) child.getTag();
            if (id != null) {
                if (child instanceof CheckBox) {
                    try {
                        JSONObject attr = new JSONObject();
                        attr.put("id", id);
                        attr.put("wartosc", ((CheckBox) child).isChecked());
                        jsonArray.put(attr);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (child instanceof LinearLayout) {
                    try {
                        jsonArray = concatArray(jsonArray, getJsonFromFields((ViewGroup) child));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

        }

        return jsonArray;
    }

    /**
     * Copies every element of each array, in argument order, into a new array; the inputs are left
     * unchanged.
     */
    private JSONArray concatArray(JSONArray... arrs)
            throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONArray arr : arrs) {
            for (int i = 0; i < arr.length(); i++) {
                result.put(arr.get(i));
            }
        }
        return result;
    }

}
