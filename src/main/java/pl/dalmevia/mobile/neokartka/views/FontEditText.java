/*
 * EditText that applies a MyFontManager typeface chosen by the fontname attribute of the
 * FontTextView styleable. Unlike the sibling views, the name is passed to getTypeface even when it
 * is null, and the default typeface is used whenever that lookup returns null.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import pl.dalmevia.mobile.neokartka.utils.MyFontManager;
import pl.renririo.neokartka.R;

public class FontEditText extends EditText {
    public FontEditText(Context context) {
        super(context);
        setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());
    }
    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout editor previews skip the font manager and keep the platform typeface.
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FontTextView);
        String fontname = a.getString(R.styleable.FontTextView_fontname);
        a.recycle();
        // fontname is null when the attribute is unset; the fallback is decided on the returned
        // Typeface instead of on the name.
        Typeface type = MyFontManager.getInstance(context).getTypeface(fontname);
        if (type != null) {
            setTypeface(type);
        }else{
            setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());

        }
    }
    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FontTextView);
        String fontname = a.getString(R.styleable.FontTextView_fontname);
        a.recycle();
        Typeface type = MyFontManager.getInstance(context).getTypeface(fontname);
        if (type != null) {
            setTypeface(type);
        }else{
            setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());

        }
    }
}
