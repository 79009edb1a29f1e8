/*
 * Describes one photo field of a collage. It holds the polygon points from JSON "points", a photo
 * file name, a fill colour, contrast and brightness, and the photo's position, scale and angle
 * inside the field. The drawing path is transient and is rebuilt by Collage.generateBitmap on each
 * render. The copy constructor duplicates everything, getCleanCollageItem keeps only the points,
 * and the transfer object carries the content without geometry or placement.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import android.graphics.Color;
import android.graphics.Path;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.views.CollageItemTransformView;

public class CollageItem implements Serializable {

	public static final int DEFAULT_BACKGROUND_COLOR = Color.parseColor("#F6F6F6");
	/**
	 * These defaults are instance fields, used both for initial values and by reset.
	 */
	private float CONTRAST_DEF = 1;
	private float BRIGHTNESS_DEF = 0;
	private float POSX_DEF = 0;
	private float POSY_DEF = 0;
	private float SCALE_DEF = 1;
	private float ANGLE_DEF = 0;

	@SerializedName("points")
	private ArrayList<Point> pointList;
	private String bitmapFileName = null;
	/**
	 * Transient fields are skipped by Java serialization and, by default, by Gson, so the path is
	 * null after loading until setPath is called.
	 */
	private transient Path path;
	private int backgroundColor = DEFAULT_BACKGROUND_COLOR;

	private float contrast = CONTRAST_DEF;
	private float brightness = BRIGHTNESS_DEF;

	private float posX = POSX_DEF;
	private float posY = POSY_DEF;
	private float scale = SCALE_DEF;
	private float angle = ANGLE_DEF;

	public CollageItem() {
		
	}
	
	/**
	 * Makes a deep copy with a new Point per point and a copied Path. toClone.pointList must be
	 * non-null.
	 */
	public CollageItem(CollageItem toClone){
		pointList = new ArrayList<>();
		for (Point point : toClone.pointList) {
			this.pointList.add(new Point(point));
		}
		
		this.bitmapFileName = toClone.bitmapFileName;
		
		if(toClone.path != null){
			this.path = new Path(toClone.path);
		}
		
		this.backgroundColor = toClone.backgroundColor;
		this.contrast = toClone.contrast;
		this.brightness = toClone.brightness;
		this.posX = toClone.posX;
		this.posY = toClone.posY;
		this.scale = toClone.scale;
		this.angle = toClone.angle;
	}
	
	/**
	 * Only the points are copied; the photo, colour, adjustments and placement stay at their
	 * defaults.
	 */
	public static CollageItem getCleanCollageItem(CollageItem original) {
		CollageItem clean = new CollageItem();
		clean.pointList = new ArrayList<>();
		for (Point point : original.pointList) {
			clean.pointList.add(new Point(point));
		}

		return clean;
	}

	public List<Point> getPointList() {
		return pointList;
	}

	public String getBitmapFileName() {
		return bitmapFileName;
	}

	public void setBitmapFileName(String thumbnailName) {
		this.bitmapFileName = thumbnailName;
	}

	public Path getPath() {
		return path;
	}

	public void setPath(Path path) {
		this.path = path;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public float getContrast()
	{
		return contrast;
	}

	public void setContrast(float contrast)
	{
		this.contrast = contrast;
	}

	public float getBrightness()
	{
		return brightness;
	}

	public void setBrightness(float brightness)
	{
		this.brightness = brightness;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getAngle() {
		return angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
	}

	public float getPosX() { return posX; }

	public void setPosX(float posX) { this.posX = posX; }

	public float getPosY() { return posY; }

	public void setPosY(float posY) { this.posY = posY; }

	/**
	 * A null argument is ignored. Only the content fields are taken, and the points and placement
	 * stay as they are.
	 */
	public void retrieveDataFromTransferObject(CollageItemTransferObject transferObject) {
		if(transferObject == null) {
			return;
		}
		this.bitmapFileName = transferObject.bitmapFileName;
		this.backgroundColor = transferObject.backgroundColor;

		this.brightness = transferObject.brightness;
		this.contrast = transferObject.contrast;
	}

	/**
	 * The position is divided by scaleFactor to turn view pixels into unscaled units; for example,
	 * 300 with factor 1.5 stores 200. Scale and angle are copied unchanged. A factor of zero gives
	 * Infinity or NaN rather than an exception.
	 */
	public void getParamsFromTransformView(CollageItemTransformView itemView, float scaleFactor) {
		setPosX(itemView.getPosX() / scaleFactor);
		setPosY(itemView.getPosY() / scaleFactor);
		setScale(itemView.getScale());
		setAngle(itemView.getAngle());
	}

	/**
	 * The points and path are kept, so the field's shape survives a reset.
	 */
	public void reset() {
		bitmapFileName = null;
		backgroundColor = DEFAULT_BACKGROUND_COLOR;
		contrast = CONTRAST_DEF;
		brightness = BRIGHTNESS_DEF;
		posX = POSX_DEF;
		posY = POSY_DEF;
		scale = SCALE_DEF;
		angle = ANGLE_DEF;
	}

	/**
	 * Carries a field's photo, colour and adjustments without its shape or placement, for use with
	 * retrieveDataFromTransferObject.
	 */
	public static class CollageItemTransferObject {
		public int backgroundColor;
		public String bitmapFileName;
		public float contrast;
		public float brightness;

		public CollageItemTransferObject(CollageItem item) {
			this.backgroundColor = item.getBackgroundColor();
			this.bitmapFileName = item.getBitmapFileName();
			this.brightness = item.getBrightness();
			this.contrast = item.getContrast();
		}
	}
}
