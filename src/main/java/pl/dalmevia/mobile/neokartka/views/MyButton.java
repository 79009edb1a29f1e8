/*
 * Button whose typeface comes from MyFontManager, chosen by the fontname attribute of the
 * FontTextView styleable that the other font-aware views also read, with the manager's default
 * used when the attribute is absent.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import pl.dalmevia.mobile.neokartka.utils.MyFontManager;
import pl.renririo.neokartka.R;

public class MyButton extends Button {

    /**
     * Code-created buttons have no attributes, so they get the default typeface.
     */
    public MyButton(Context context) {
        super(context);
        setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());
    }
    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both XML constructors return early in the layout editor, leaving the platform typeface
        // for the preview.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FontTextView);
        String fontname = a.getString(R.styleable.FontTextView_fontname);
        a.recycle();
        // A present name goes straight to getTypeface, and its result is applied as returned.
        if (fontname != null) {
            setTypeface(MyFontManager.getInstance(context).getTypeface(fontname));
        }else{
            setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());

        }
    }
    public MyButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FontTextView);
        String fontname = a.getString(R.styleable.FontTextView_fontname);
        a.recycle();
        if (fontname != null) {
            setTypeface(MyFontManager.getInstance(context).getTypeface(fontname));
        }else{
            setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());

        }
    }
}
