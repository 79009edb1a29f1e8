/*
 * Record of one placed image, with its source and destination paths, angle, contrast, brightness,
 * position, scale, size, key and a list of text overlays, that converts to and from JSON. The
 * string constructor fills only the fields whose keys are present, and the others keep their
 * defaults, which lets partial objects load. toJSONObject writes every field back under the same
 * keys, and TextSavedElement does the same for each text. A JSONException is printed and leaves
 * the object partly filled.
 */
package pl.dalmevia.mobile.neokartka.entities;

import android.graphics.PointF;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObverseSavedElement {
	/**
	 * Defaults to an empty string, unlike srcImagePath, so it is non-null even when
	 * "fileDirectory" is absent.
	 */
	public String dstImagePath = "";

	public String srcImagePath;
	public int angle;
	public double contrast;
	public int brightness;
	public float x;
	public float y;
	public float s;
	public float w;
	public float h;
    public String key;
	/**
	 * TextSavedElement is an inner, non-static class, so each instance is tied to the enclosing
	 * element that creates it.
	 */
	public ArrayList<TextSavedElement> texts = new ArrayList<ObverseSavedElement.TextSavedElement>();

    /**
     * Holds the last parsed or built JSON, and it is replaced on every toJSONObject call.
     */
    public JSONObject oseJsonObject;

    public ObverseSavedElement() {
    }

    public ObverseSavedElement(String jsonStr) {
        try {

            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("fileDirectory")) {
                dstImagePath = jsonObject.getString("fileDirectory");
            }
            if (jsonObject.has("path")) {
                srcImagePath = jsonObject.getString("path");
            }
            if (jsonObject.has("angle")) {
                angle = jsonObject.getInt("angle");
            }
            if (jsonObject.has("contrast")) {
                contrast = jsonObject.getDouble("contrast");
            }
            if (jsonObject.has("brightness")) {
                brightness = jsonObject.getInt("brightness");
            }
            if (jsonObject.has("x")) {
                // x, y and s are stored as strings and parsed back, for example 1.5f written as
                // "1.5" and read as 1.5. A non-numeric string throws NumberFormatException, which
                // the JSONException catch does not handle.
                x = Float.parseFloat(jsonObject.getString("x"));
            }
            if (jsonObject.has("y")) {
                y = Float.parseFloat(jsonObject.getString("y"));
            }
            if (jsonObject.has("s")) {
                s = Float.parseFloat(jsonObject.getString("s"));
            }
            if (jsonObject.has("w")) {
                // w and h are written as numbers, and getString turns a stored number into its
                // text, so parseFloat still works on them.
                w = Float.parseFloat(jsonObject.getString("w"));
            }
            if (jsonObject.has("h")) {
                h = Float.parseFloat(jsonObject.getString("h"));
            }
            if (jsonObject.has("image")) {
                key = jsonObject.getString("image");
            }
			if (jsonObject.has("texts")) {
				JSONArray oseTextsJsonArray = jsonObject.getJSONArray("texts");
				for (int i = 0; i < oseTextsJsonArray.length(); i++) {
					// Each array entry is turned back into a string and parsed by the
					// TextSavedElement string constructor.
					texts.add(new TextSavedElement(oseTextsJsonArray.getJSONObject(i).toString()));
				}
			}
            // Assigned only when parsing got through every key without an exception.
            this.oseJsonObject = jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSONObject(){
        oseJsonObject = new JSONObject();
        JSONArray textsJsonArray = new JSONArray();
        try {
            // JSONObject.put with a null value removes the key, so a null path or key is simply
            // left out of the output.
            oseJsonObject.put("fileDirectory", dstImagePath);
            oseJsonObject.put("path", srcImagePath);
            oseJsonObject.put("angle", angle);
            oseJsonObject.put("contrast", contrast);
            oseJsonObject.put("brightness", brightness);
            oseJsonObject.put("x", Float.toString(x));
            oseJsonObject.put("y", Float.toString(y));
            oseJsonObject.put("s", Float.toString(s));
            oseJsonObject.put("w", w);
            oseJsonObject.put("h", h);
            oseJsonObject.put("image", key);
            // Texts are written in list order, which is the order the string constructor adds them
            // back.
            for (TextSavedElement oseText : texts) {
                textsJsonArray.put(oseText.toJSONObject());
            }
            oseJsonObject.put("texts", textsJsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return oseJsonObject;
    }

	@Override
	public String toString() {
		return "ObverseSavedElement{" +
				"dstImagePath='" + dstImagePath + '\'' +
				", srcImagePath='" + srcImagePath + '\'' +
				", angle=" + angle +
				", contrast=" + contrast +
				", brightness=" + brightness +
				", x=" + x +
				", y=" + y +
				", s=" + s +
				", w=" + w +
				", h=" + h +
				", image='" + key + '\'' +
				", texts=" + texts +
				'}';
	}

	/**
	 * Serialized form of one text overlay: its string, color, color index, size and position.
	 */
	public class TextSavedElement {
		public PointF point = new PointF();
		public int color;
		public int colorIndex;
		public String text;
		public float textSize;


        public JSONObject textJsonObject;

        public TextSavedElement(){
        }

        public TextSavedElement(String jsonStr) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                if (jsonObject.has("text")) {
                    text = jsonObject.getString("text");
                }
                if (jsonObject.has("colorIndex")) {
                    colorIndex = jsonObject.getInt("colorIndex");
                }
                if (jsonObject.has("color")) {
                    color = jsonObject.getInt("color");
                }
                if (jsonObject.has("textSize")) {
                    // textSize is written as a number and read back through getString and
                    // parseFloat.
                    textSize = Float.parseFloat(jsonObject.getString("textSize"));
                }
                // A fresh point means any missing "x" or "y" reads as 0.
                point = new PointF();
                if (jsonObject.has("x")) {
                    point.x = Float.parseFloat(jsonObject.getString("x"));
                }
                if (jsonObject.has("y")) {
                    point.y = Float.parseFloat(jsonObject.getString("y"));
                }
                this.textJsonObject = jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        public JSONObject toJSONObject() {
            textJsonObject = new JSONObject();
            try {
                textJsonObject.put("text", text);
                textJsonObject.put("colorIndex", colorIndex);
                textJsonObject.put("color", color);
                textJsonObject.put("textSize", textSize);
                // point is public and may be set to null, in which case x and y are left out and
                // read back as 0.
                if (point != null) {
                    textJsonObject.put("x", point.x);
                    textJsonObject.put("y", point.y);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return textJsonObject;
        }
    }
}
