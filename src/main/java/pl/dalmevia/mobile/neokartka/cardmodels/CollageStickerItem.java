/*
 * Stores one sticker's image URL and placement, which Collage.generateBitmap uses to load and draw
 * it.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import java.io.Serializable;

import pl.dalmevia.mobile.neokartka.views.StickerTransformView;

public class CollageStickerItem implements Serializable {

	public String originalURL;

	public float posX = 0;
	public float posY = 0;
	public float rotation = 0;
	public float scale = 1;

	public CollageStickerItem(String stickerUrl) {
		this.originalURL = stickerUrl;
	}

	public CollageStickerItem(CollageStickerItem toClone) {
		this.originalURL = toClone.originalURL;
		this.posX = toClone.posX;
		this.posY = toClone.posY;
		this.rotation = toClone.rotation;
		this.scale = toClone.scale;
	}

	/**
	 * Translation is divided by scaleFactor to store unscaled coordinates. Only the X scale is
	 * read, and the renderer applies it to both axes.
	 */
	public void getParamsFromTransformView(StickerTransformView stickerView, float scaleFactor) {
		this.posX = stickerView.getTranslationX() / scaleFactor;
		this.posY = stickerView.getTranslationY() / scaleFactor;
		this.rotation = stickerView.getRotation();
		this.scale = stickerView.getScaleX();
	}
}
