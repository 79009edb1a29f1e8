/*
 * Marks Android's PointF as Serializable, with no-arg and coordinate constructors.
 */
package pl.dalmevia.mobile.neokartka.data;

import java.io.Serializable;

public class PointF extends android.graphics.PointF implements Serializable {

	public PointF(){}
	
	public PointF(float x, float y) {
		super(x, y);
	}
}
