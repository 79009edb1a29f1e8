/*
 * CheckBox whose typeface is set through MyFontManager: the fontname attribute of the FontTextView
 * styleable picks a named typeface, and the manager's default is used when that attribute is
 * absent.
 */
package pl.dalmevia.mobile.neokartka.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CheckBox;

import pl.dalmevia.mobile.neokartka.utils.MyFontManager;
import pl.renririo.neokartka.R;

public class FontCheckBox extends CheckBox {
    /**
     * Code-created instances have no attributes, so they get the default typeface.
     */
    public FontCheckBox(Context context) {
        super(context);
        setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());
    }
    public FontCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor preview the font manager is skipped and the platform typeface
        // stays.
        if (isInEditMode()) {
            return;
        }
        // The styleable is shared with the other font-aware views, so the same fontname attribute
        // works here; the array is recycled once the string is read.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.FontTextView);
        String fontname = a.getString(R.styleable.FontTextView_fontname);
        a.recycle();
        if (fontname != null) {
            setTypeface(MyFontManager.getInstance(context).getTypeface(fontname));
        }else{
            setTypeface(MyFontManager.getInstance(context).getDefaultTypeface());
        }
    }
    /**
     * Same lookup as the two-argument constructor, run without the edit-mode check.
     */
    public FontCheckBox(Context context, AttributeSet attrs, int defStyle) {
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
