/*
 * Stores a position that acts as a fraction of a format's size: the getters multiply x and y by
 * the format's pixel width or height, so x = 0.5 on a 1240 px wide format gives 620. The
 * proportion variants scale that further to thumbnail pixels.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Point implements Serializable {
    @SerializedName("x")
    private float x;
    @SerializedName("y")
    private float y;

    public Point() {
        //for gson parser
    }

    public Point(Point point) {
        this.x = point.x;
        this.y = point.y;
    }

    public int getX(Format format) {
        return (int) (format.getPixelWidth() * x);
    }

    public int getY(Format format) {
        return (int) (format.getPixelHeight() * y);
    }

    public int getXinProportion(Format format, float proportion) {
        return (int) (format.getPixelWidth() * x * proportion);
    }

    public int getYinProportion(Format format, float proportion) {
        return (int) (format.getPixelHeight() * y * proportion);
    }
}
