package com.futuremind.calculator.ui.customs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Button of a form action: keeps the action's type (submit, options, back) and its screen.
 */
public class ActionButton extends TextView {

    private String screen;
    private String type;

    public ActionButton(Context context) {
        super(context);
    }

    public ActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreen(String screen) { this.screen = screen; }

    public void setType(String type) { this.type = type; }

    public String getType() { return type; }
}
