/*
 * Two-sided toggle built from a left and a right TextView in calc_toggle_btn_layout: one side is
 * marked selected and drawn in cyvarix_red, the other is drawn in calc_gray_text. swap() flips the
 * sides and swap(boolean) sets them directly; the remaining methods set or return the two labels.
 */
package com.futuremind.calculator.ui.customs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.futuremind.calculator.R;

public class CalcSwitch extends LinearLayout {
    private TextView left;
    private TextView right;
    private Context context;

    public CalcSwitch(Context context) {
        super(context);
    }

    /**
     * Only this constructor inflates the layout and sets context, left and right; the other two
     * leave them null, so swap and the text setters need a view built through this one.
     */
    public CalcSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.calc_toggle_btn_layout, this, true);

        left = (TextView)findViewById(R.id.left);
        right = (TextView)findViewById(R.id.right);

        // Sets the starting state: if left is not selected yet, this call selects left and grays
        // right.
        swap();
    }

    public CalcSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void swap() {
        if (left.isSelected()) {
            left.setSelected(false);
            left.setTextColor(context.getResources().getColor(R.color.calc_gray_text));
            right.setSelected(true);
            right.setTextColor(context.getResources().getColor(R.color.cyvarix_red));
        }
        else {
            left.setSelected(true);
            left.setTextColor(context.getResources().getColor(R.color.cyvarix_red));
            right.setSelected(false);
            right.setTextColor(context.getResources().getColor(R.color.calc_gray_text));
        }
    }

    /**
     * true selects the right side and false the left, whatever the current state; calling
     * swap(true) twice leaves right selected.
     */
    public void swap(boolean value) {
        if (value) {
            left.setSelected(false);
            left.setTextColor(context.getResources().getColor(R.color.calc_gray_text));
            right.setSelected(true);
            right.setTextColor(context.getResources().getColor(R.color.cyvarix_red));
        }
        else {
            left.setSelected(true);
            left.setTextColor(context.getResources().getColor(R.color.cyvarix_red));
            right.setSelected(false);
            right.setTextColor(context.getResources().getColor(R.color.calc_gray_text));
        }
    }

    public void setLeftText(String text) {
        left.setText(text);
    }

    public void setRightText(String text) {
        right.setText(text);
    }

    public TextView getLeftView() {
        return left;
    }

    public TextView getRightView() {
        return right;
    }
}
