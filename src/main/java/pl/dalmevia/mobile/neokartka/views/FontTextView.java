/*
 * TextView that sets its typeface through MyFontManager: a named one when the fontname attribute
 * is present, otherwise the manager's default. LinedFontTextView builds on it.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import pl.dalmevia.mobile.neokartka.utils.MyFontManager;
import pl.renririo.neokartka.R;

public class FontTextView extends TextView {
    public FontTextView(Context context) {
        super(context);
        setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());
    }
    /**
     * The XML constructor returns early in the layout editor so previews never reach the font
     * manager.
     */
    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FontTextView);
        String fontname = a.getString(R.styleable.FontTextView_fontname);
        a.recycle();
        // Only a missing attribute falls back to the default; a present name goes to getTypeface
        // and its result is applied as returned.
        if (fontname != null) {
            setTypeface(MyFontManager.getInstance(context).getTypeface(fontname));
        }else{
            setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());
        }
    }
    /**
     * Runs the same lookup as the two-argument constructor, without the edit-mode check.
     */
    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
