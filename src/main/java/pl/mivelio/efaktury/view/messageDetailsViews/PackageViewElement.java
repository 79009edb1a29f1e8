/*
 * Models one node of a label/value tree that is turned into Android views. Callers set a label and
 * value and nest child elements, then buildView inflates the layout, fills or hides the label and
 * value TextViews, and recursively appends every child's view into the container. isViewable gates
 * addElement and its callers, so nodes without content never enter the tree.
 */
package pl.mivelio.efaktury.view.messageDetailsViews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class PackageViewElement {
    protected final Context cxt;
    /**
     * Layout resource ids passed in by the constructor's caller; a label, value or container id of
     * 0 means the layout has no such part, and buildView skips it.
     */
    protected final int layoutId;
    protected final int elementsContainerId;
    protected final int labelViewId;
    protected final int valueViewId;

    private List<PackageViewElement> elements = new ArrayList<>();
    private String label;
    private String value;


    public PackageViewElement(Context cxt, int layoutId, int containerId, int labelViewId, int valueViewId) {
        this.cxt = cxt;
        this.layoutId = layoutId;
        this.elementsContainerId = containerId;
        this.labelViewId = labelViewId;
        this.valueViewId = valueViewId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setLabelAndValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Non-viewable children are discarded when added, and a stored child is never checked again,
     * so fill an element before adding it.
     */
    public void addElement(PackageViewElement element) {
        if (element.isViewable()) {
            elements.add(element);
        }
    }

    /**
     * Inflates with no parent, so the caller must attach the result. An empty label or value hides
     * its TextView with GONE rather than leaving blank space.
     */
    public View buildView() {
        View view = LayoutInflater.from(cxt).inflate(layoutId, null);

        if (view != null) {
            if (labelViewId != 0) {
                TextView labelView = (TextView) view.findViewById(labelViewId);
                if (label != null && !label.isEmpty()) {
                    labelView.setText(label);
                    labelView.setVisibility(View.VISIBLE);
                } else {
                    labelView.setVisibility(View.GONE);
                }
            }

            if (valueViewId != 0) {
                TextView valueView = (TextView) view.findViewById(valueViewId);
                if (value != null && !value.isEmpty()) {
                    valueView.setText(value);
                    valueView.setVisibility(View.VISIBLE);
                } else {
                    valueView.setVisibility(View.GONE);
                }
            }

            if (elementsContainerId != 0) {
                for (PackageViewElement element : elements) {
                    ((ViewGroup) view.findViewById(elementsContainerId)).addView(element.buildView());
                }
            }
        } else {
            throw new IllegalArgumentException("Wrong layoutId provided");
        }

        return view;
    }

    /**
     * Children count as content even when the element's own value is empty, whereas a label alone
     * never makes an element viewable.
     */
    public boolean isViewable(){
        boolean result;

        if(!elements.isEmpty()){
            result = true;
        }else if (value==null || value.isEmpty()){
            result = false;
        }else{
            result = true;
        }

        return result;
    }

    public boolean areElementEmpty(){
        return elements.isEmpty();
    }

}
