/*
 * Models one card collage and renders it to a bitmap. The photo fields come from the JSON "shapes"
 * array, and the user adds texts, stickers, an overlay and a background colour on top.
 * generateBitmap draws these in a fixed order: background, fields, overlay, texts, then stickers,
 * so each later layer covers the earlier ones. getCleanCollage copies only the layout. reset
 * clears the user's content but keeps the field shapes.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.google.gson.annotations.SerializedName;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.rest.entities.PredefinedImageItem;
import pl.dalmevia.mobile.neokartka.utils.BitmapHelper;
import pl.renririo.neokartka.R;

public class Collage implements Serializable {

	/**
	 * Field shapes as loaded from JSON. getCleanCollage, generateBitmap and reset iterate this
	 * list without a null check, so it must be set before they are called.
	 */
	@SerializedName("shapes")
	private ArrayList<CollageItem> collageItemList;
	private int backgroundColor = Color.parseColor("#ffffff");
	private String thumbnailName;
	private List<CollageTextItem> collageTextItemList = new ArrayList<>();
	private List<CollageStickerItem> collageStickerItemList = new ArrayList<>();
	private PredefinedImageItem activeCardOverlay;
	private String fullCollageBitmapName;
	/**
	 * Changed only through the setter and by reset, which clears it.
	 */
	private boolean modified = false;

	@SerializedName("id")
	public int id;

	/**
	 * The copy keeps only the id and each field's points, through CollageItem.getCleanCollageItem.
	 * Colours, texts, stickers, overlay and names stay at their defaults. An empty field list
	 * gives an empty copy.
	 */
	public static Collage getCleanCollage(Collage original)
	{
		Collage clean = new Collage();
		clean.id = original.id;
		clean.collageItemList = new ArrayList<>();
		for (CollageItem item : original.collageItemList)
		{
			clean.collageItemList.add(CollageItem.getCleanCollageItem(item));
		}

		return clean;
	}

	/**
	 * Returns the live list, so changes made by callers change this collage.
	 */
	public List<CollageItem> getCollageItemList() {
		return collageItemList;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getThumbnailName() {
		return thumbnailName;
	}

	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}

	public List<CollageTextItem> getCollageTextItemList()
	{
		return collageTextItemList;
	}

	public List<CollageStickerItem> getCollageStickerItemList()
	{
		return collageStickerItemList;
	}

	public void addCollageStickerItem(CollageStickerItem item){
		collageStickerItemList.add(item);
	}

	public void setCollageTextItemList(List<CollageTextItem> collageTextItemList)
	{
		this.collageTextItemList = collageTextItemList;
	}


	public PredefinedImageItem getActiveCardOverlay() {
		return activeCardOverlay;
	}

	public void setActiveCardOverlay(PredefinedImageItem activeCardOverlay) {
		this.activeCardOverlay = activeCardOverlay;
	}

	public String getFullCollageBitmapName() {
		return fullCollageBitmapName;
	}

	public void setFullCollageBitmapName(String fullCollageBitmapName) {
		this.fullCollageBitmapName = fullCollageBitmapName;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * The output size is the format's pixel size, including bleed when includePrinterMargin is
	 * set, times scaleFactor, truncated by the int cast. For example, a width of 1000 with
	 * scaleFactor 0.5 gives 500 px. The overlay and sticker loads block, and Picasso's get()
	 * refuses to run on the main thread, so this method has to be called from a background thread.
	 */
	public Bitmap generateBitmap(Context context, Format format, float scaleFactor, boolean includePrinterMargin, Bitmap.Config format888) {
		// Universal Image Loader is used to load the card overlay image
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.denyCacheImageMultipleSizesInMemory()
				.threadPoolSize(4)
				.build();

		ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
		imageLoader.init(config);

		Rect printerMargins;
		if(includePrinterMargin) {
			printerMargins = format.getBleeds();
		} else {
			// An empty Rect has all offsets at zero, so the margin additions below then shift
			// nothing.
			printerMargins = new Rect();
		}

		int pixelWidth = (int) ((includePrinterMargin ? format.getPixelWidthWithBleed() : format.getPixelWidth()) * scaleFactor);
		int pixelHeight = (int) ((includePrinterMargin ? format.getPixelHeightWithBleed() : format.getPixelHeight()) * scaleFactor);
		final Bitmap bitmap = Bitmap.createBitmap(pixelWidth, pixelHeight, format888);
		final Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(getBackgroundColor());

		for(int i = 0; i < collageItemList.size(); i++) {

			CollageItem currentItem = collageItemList.get(i);
			// The path is recomputed on every render for the current format, margins and scale,
			// and it overwrites any path already stored on the item.
			currentItem.setPath(
					BitmapHelper.createCollageItemPathIncludePrinterMargin(format, currentItem, printerMargins, scaleFactor));

			// An empty field is filled with its own colour only when that colour differs from the
			// app's empty-field colour. Untouched fields therefore show just the collage
			// background in the output.
			if(currentItem.getBitmapFileName() == null) {
				int emptyFieldColor = context.getResources().getColor(R.color.collage_empty_field);

				if(emptyFieldColor != currentItem.getBackgroundColor()) {
					final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(currentItem.getBackgroundColor());
					paint.setStyle(Paint.Style.FILL);
					canvas.drawPath(currentItem.getPath(), paint);
				}
			} else {
				// The same value is passed as both width and height; for example, scaleFactor 0.5
				// gives 50000.
				int imageSize = (int) (100000f * scaleFactor);
				BitmapHelper.loadBitmapSnippetWithBleeds(canvas, imageSize, imageSize, context, currentItem,
						BitmapHelper.createTransparentPaint(), scaleFactor, getBackgroundColor(), printerMargins);
			}
		}

		if(activeCardOverlay != null) {
			Bitmap overlayBitmap = imageLoader.loadImageSync(activeCardOverlay.getOriginalURL());
			// The overlay is scaled by the format's filling matrix and drawn at 0,0, without the
			// printer-margin offset that fields, texts and stickers get.
			Bitmap resizedOverlay = Bitmap.createBitmap(
					overlayBitmap,
					0,
					0,
					overlayBitmap.getWidth(),
					overlayBitmap.getHeight(),
					BitmapHelper.getFillingMatrixForFormat(format, overlayBitmap.getWidth(), overlayBitmap.getHeight()),
					true);

			canvas.drawBitmap(resizedOverlay, 0, 0, null);
		}

		List<CollageTextItem> textItems = getCollageTextItemList();
		for(int i = 0; i < textItems.size(); i++) {
			CollageTextItem currentTextItem = textItems.get(i);
			TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setColor(currentTextItem.getTextColor());
			textPaint.setTextSize(currentTextItem.getTextSize());

			Rect textBoundsRect = new Rect();
			int textWidth = (int)StaticLayout.getDesiredWidth(currentTextItem.getText(), textPaint);
			textPaint.getTextBounds(currentTextItem.getText(), 0, currentTextItem.getText().length(), textBoundsRect);
			// The layout width is the text's measured width plus 20, so lines break only where the
			// text has its own line breaks.
			StaticLayout myStaticLayout = new StaticLayout(currentTextItem.getText(), textPaint, textWidth + 20, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

			// The scale is applied first, so the position, the fixed 50 offset and the margins are
			// all in unscaled units. For example, posX 100 with a left margin of 20 at scale 0.5
			// lands at (100+50+20)*0.5 = 85 px. The rotation turns about the layout's centre.
			canvas.save();
			canvas.scale(scaleFactor, scaleFactor);
			canvas.translate(currentTextItem.getPosX() + 50 + printerMargins.left, currentTextItem.getPosY() + 50 + printerMargins.top);
			canvas.rotate(currentTextItem.getAngle(), myStaticLayout.getWidth() / 2f, myStaticLayout.getHeight() / 2f);
			myStaticLayout.draw(canvas);
			canvas.restore();
		}

		for (int i = 0; i < collageStickerItemList.size(); i++) {
			CollageStickerItem currentStickerItem = collageStickerItemList.get(i);
			Bitmap bitmapSticker;
			// A sticker that fails to load is skipped and the remaining stickers are still drawn.
			try {
				bitmapSticker = Picasso.with(context).load(currentStickerItem.originalURL).get();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}

			// The pivot offset is half the width lost to the sticker's own scale. For example, a
			// width of 200 at scale 0.5 gives (200-100)/2 = 50.
			float pivotX = (bitmapSticker.getWidth() - bitmapSticker.getWidth() * currentStickerItem.scale) / 2f;
			float pivotY = (bitmapSticker.getHeight() - bitmapSticker.getHeight() * currentStickerItem.scale) / 2f;

			canvas.save();
			canvas.scale(scaleFactor, scaleFactor);
			canvas.translate(currentStickerItem.posX + pivotX + printerMargins.left, currentStickerItem.posY + pivotY + printerMargins.top);
			canvas.scale(currentStickerItem.scale, currentStickerItem.scale);
			canvas.rotate(currentStickerItem.rotation, bitmapSticker.getWidth() / 2f, bitmapSticker.getHeight() / 2f);
			canvas.drawBitmap(bitmapSticker, 0f, 0f, null);
			canvas.restore();
		}
		return bitmap;
	}

	/**
	 * The id and field shapes survive, while each field's photo and settings are reset. New lists
	 * replace the old ones, so any references held elsewhere keep the old texts and stickers.
	 */
	public void reset() {
		backgroundColor = Color.parseColor("#ffffff");
		collageTextItemList = new ArrayList<>();
		collageStickerItemList = new ArrayList<>();
		for (CollageItem item : collageItemList) {
			item.reset();
		}
		activeCardOverlay = null;
		thumbnailName = null;
		fullCollageBitmapName = null;
		modified = false;
	}
}
