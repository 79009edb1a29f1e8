/*
 * Describes a print format read from formats.json by Gson: physical size and bleed margins in
 * millimetres plus a dpi, converted on demand to pixel sizes. Each pixel value divides by 25.4 mm
 * per inch, multiplies by dpi and is truncated toward zero. Equality and hashing cover id, name,
 * size, dpi and bleeds, but not type or standard size.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import android.graphics.Rect;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Format implements Serializable {

    public static final String TYPE_POSTCARD = "postcard";
    public static final String TYPE_BOOKLET = "carnet";

    public static final String STANDARD_SIZE_A5 = "A5";
    public static final String STANDARD_SIZE_A6 = "A6";

    public static final String ORIENTATION_HORIZONTAL = "horizontal";
    public static final String ORIENTATION_VERTICAL = "vertical";

    /**
     * transient keeps the cached pixel bleeds out of Java serialization and out of Gson; the Rect
     * is rebuilt on the first getBleeds call.
     */
    private transient Rect bleeds;

    @SerializedName("id")
    public int id;
    @SerializedName("type")
    public String type;
    @SerializedName("name")
    public String name;
    @SerializedName("standardSize")
    public String standardSize;
    @SerializedName("width")
    public float width;
    @SerializedName("height")
    public float height;
    //resolution for product
    @SerializedName("dpi")
    public int dpi;
    @SerializedName("bleedLeft")
    public float bleedLeft;
    @SerializedName("bleedTop")
    public float bleedTop;
    @SerializedName("bleedRight")
    public float bleedRight;
    @SerializedName("bleedBottom")
    public float bleedBottom;

    private static final float MM_IN_INCH = 25.4f;

    /**
     * Example: 105 mm at 300 dpi is 105 / 25.4 * 300 = 1240.16, truncated to 1240 px.
     */
    public int getPixelWidth() {
        return (int) ( (width / MM_IN_INCH) * dpi);
    }

    public int getPixelHeight() {
        return (int) ( (height / MM_IN_INCH) * dpi);
    }

    /**
     * Adds both side bleeds before converting, so truncation happens once, on the total.
     */
    public int getPixelWidthWithBleed() {
        return (int) ( ((width + bleedLeft + bleedRight) / MM_IN_INCH) * dpi);
    }

    public int getPixelHeightWithBleed() {
        return (int) ( ((height + bleedTop + bleedBottom) / MM_IN_INCH) * dpi);
    }

    /**
     * A square format counts as not vertical here.
     */
    public boolean isVertical() {
        return height > width;
    }

    /**
     * The Rect holds the four margins in pixels, not the corners of a rectangle: left, top, right
     * and bottom are each one bleed width. It is computed once, so later changes to the bleed
     * fields are not reflected.
     */
    public Rect getBleeds() {
        if(bleeds == null) {
            bleeds = new Rect( (int) ((bleedLeft / MM_IN_INCH) * dpi),
                               (int) ((bleedTop / MM_IN_INCH) * dpi),
                               (int) ((bleedRight / MM_IN_INCH) * dpi),
                               (int) ((bleedBottom / MM_IN_INCH) * dpi));
        }
        return bleeds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Format format = (Format) o;

        if (dpi != format.dpi) return false;
        if (Float.compare(format.height, height) != 0) return false;
        if (id != format.id) return false;
        if (Float.compare(format.bleedBottom, bleedBottom) != 0) return false;
        if (Float.compare(format.bleedLeft, bleedLeft) != 0) return false;
        if (Float.compare(format.bleedRight, bleedRight) != 0) return false;
        if (Float.compare(format.bleedTop, bleedTop) != 0) return false;
        if (Float.compare(format.width, width) != 0) return false;
        if (name != null ? !name.equals(format.name) : format.name != null) return false;

        return true;
    }

    /**
     * Hashes the same fields that equals compares, so equal formats share a hash.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + (height != +0.0f ? Float.floatToIntBits(height) : 0);
        result = 31 * result + dpi;
        result = 31 * result + (bleedLeft != +0.0f ? Float.floatToIntBits(bleedLeft) : 0);
        result = 31 * result + (bleedTop != +0.0f ? Float.floatToIntBits(bleedTop) : 0);
        result = 31 * result + (bleedRight != +0.0f ? Float.floatToIntBits(bleedRight) : 0);
        result = 31 * result + (bleedBottom != +0.0f ? Float.floatToIntBits(bleedBottom) : 0);
        return result;
    }
}
