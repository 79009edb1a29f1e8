/*
 * Describes one gallery entry by a type plus a location path, a database table reference or a file
 * path, and sorts its image into three size types. getSizeType reads only the image bounds from
 * the file and buckets the shorter side. getElementSize caches that result in sizeType once it is
 * positive.
 */
package pl.dalmevia.mobile.neokartka.entities;

import android.graphics.BitmapFactory;
import android.provider.BaseColumns;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;

public class GalleryElement {

	private static final String TAG = "GalleryElement";

	public static final int SIZE_TYPE_SMALL = 1;
	public static final int SIZE_TYPE_MEDIUM = 2;
	public static final int SIZE_TYPE_BIG = 3;

	private int elementType;
	private BaseColumns databaceTable;
	private String localizationPath;
	private String filePath;

	private int elementSizeType;

	private int sizeType;

	public GalleryElement() {
	}

	public GalleryElement(int elementType, String localizationPath) {
		this.elementType = elementType;
		this.localizationPath = localizationPath;
	}

	public GalleryElement(int elementType, BaseColumns databaceTable) {
		this.elementType = elementType;
		this.databaceTable = databaceTable;
	}

	public GalleryElement(int elementType, String localizationPath,
			String filePath) {
		this.elementType = elementType;
		this.localizationPath = localizationPath;
		this.filePath = filePath;
	}

	public int getElementType() {
		return elementType;
	}

	public void setElementType(int elementType) {
		this.elementType = elementType;
	}

	public synchronized String getFilePath() {
		return filePath;
	}

	public synchronized void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getLocalizationPath() {
		return localizationPath;
	}

	public void setLocalizationPath(String localizationPath) {
		this.localizationPath = localizationPath;
	}

	public BaseColumns getDatabaceTable() {
		return databaceTable;
	}

	public void setDatabaceTable(BaseColumns databaceTable) {
		this.databaceTable = databaceTable;
	}

	/**
	 * Computed once: after a positive result, later calls ignore any change to filePath.
	 */
	public int getElementSize() {
		if(sizeType <= 0) {
			sizeType = getSizeType(filePath);
		}
		DalmeviaLog.d(TAG, sizeType + " " + filePath);
		return sizeType;
	}

	/**
	 * A null path counts as big. A bounds-only decode loads no pixels; a file that cannot be
	 * decoded leaves width and height at -1, which gives small. Examples: 1200x2000 has a shorter
	 * side of 1200 < 1275, so small; 1500x1600 gives medium; 1800 or more gives big.
	 */
	public static int getSizeType(String filePath) {
		if(filePath == null) {
			return SIZE_TYPE_BIG;
		}

		/** BitmapFactory.Options permit to get the real size of bitmap from his file path**/
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		int short_size = Math.min(options.outWidth, options.outHeight);
		if (short_size < 1275) {
			return SIZE_TYPE_SMALL;
		}
		else if (short_size < 1800) {
			return SIZE_TYPE_MEDIUM;
		}
		else {
			return SIZE_TYPE_BIG;
		}
	}
}
