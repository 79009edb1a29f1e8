/*
 * Builds and caches thumbnail bitmaps of collage layouts, either as white item shapes on a gray
 * background or filled with the device's newest large JPEG photos. load must run first: it parses
 * the collage list and the print formats from the app's JSON assets into static fields, prepares
 * the shared paints and derives one common thumbnail width from the first horizontal format. Both
 * thumbnail builders and their lazy ImageView variants read those statics and keep results in two
 * static LRU caches keyed by collage position. onTrimMemory clears or shrinks only the
 * empty-layout cache.
 */
package pl.dalmevia.mobile.neokartka.cardmodels;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.SparseArray;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pl.dalmevia.mobile.neokartka.FlavorConstants;
import pl.dalmevia.mobile.neokartka.tasks.LazyLoadEmptyCollageTask;
import pl.dalmevia.mobile.neokartka.tasks.LazyLoadFilledCollageTask;
import pl.dalmevia.mobile.neokartka.utils.BitmapHelper;
import pl.renririo.neokartka.R;

/**
 * Implements ComponentCallbacks2 only to receive memory-trim callbacks; all state is static, so
 * any registered instance acts on the same caches.
 */
public class CollagesHelper implements ComponentCallbacks2 {

    /**
     * Null until load runs; afterwards every id passed to the thumbnail methods is a position in
     * this list, not the collage's own id field.
     */
    private static List<Collage> collages;
    /**
     * Keyed by each Format's id from formats.json; SparseArray keeps keys in ascending order, so
     * the default-orientation lookups scan formats in id order.
     */
    private static SparseArray<Format> formats;

    /**
     * CollageLruCache does not override sizeOf, so LruCache counts every bitmap as one entry and
     * these limits are entry counts, not bytes.
     */
    private static CollageLruCache emptyCollageThumbsCache = new CollageLruCache(1024 * 1024);
    private static CollageLruCache filledCollageThumbsCache = new CollageLruCache(4 * 1024 * 1024);
    /**
     * Shared pixel width of every thumbnail, set by load; each thumbnail's height then follows
     * from its format's aspect ratio.
     */
    private static int collageWidth;
    private static Paint grayPaint;
    private static Paint collageIdTextPaint;
    private static Paint collageItemPaint;
    private static int collageSeparatorColor;
    private static int whiteColor;

    public static List<Collage> getCollages() {
        return collages;
    }

    /**
     * Loads lazily when formats is empty, then reads by position in the key-sorted array through
     * valueAt rather than by key.
     */
    public static Format getFormat(int formatId, Context context) {
        if (formats == null || formats.size() < 1) {
            load(context);
        }
        return formats.valueAt(formatId);
    }

    /**
     * Unlike getFormat this looks up by key, returning the format whose id is 0, or null if no
     * format has that id.
     */
    public static Format getDefaultFormat(Context context) {
        if(formats == null || formats.size() < 1) {
            load(context);
        }
        return formats.get(0);
    }

    /**
     * Needs load to have run, as nothing is loaded here. A square format passes the <= test, so it
     * can be returned as both the default vertical and the default horizontal format.
     */
    public static Format getDefaultVerticalFormat() {
        for (int i=0; i < formats.size(); i++) {
            int key = formats.keyAt ( i );
            Format format = formats.get(key);
            if(format.width <= format.height) {
                return format;
            }
        }
        throw new IllegalStateException("No vertical formats provided");
    }

    public static Format getDefaultHorizontalFormat() {
        for (int i=0; i < formats.size(); i++) {
            int key = formats.keyAt ( i );
            Format format = formats.get(key);
            if(format.width >= format.height) {
                return format;
            }
        }
        throw new IllegalStateException("No horizontal formats provided");
    }

    /**
     * Each call replaces the collage list and the format array. A parse or IO failure is only
     * printed: if collages.json fails, collages stays the empty list set just below, and if
     * formats.json fails, formats keeps its previous value.
     */
    public static void load(Context context) {
        AssetManager assetManager = context.getApplicationContext().getAssets();
        InputStream inputStream;
        collages = new ArrayList<>();
        try {

            //Configuring collages list
            inputStream = assetManager.open("collages.json");
            JsonReader reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            CollagesContainer container;
            // The finally block closes the reader, and with it the asset stream, even when Gson
            // throws.
            try {
                container =
                        new Gson().fromJson(reader, CollagesContainer.class);
            } finally {
                reader.close();
            }
            collages = container.getCollageList();

            //Configuring formats list
            inputStream = assetManager.open("formats.json");
            reader = new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            FormatsContainer formatsContainer;
            try {
                formatsContainer = new Gson().fromJson(reader, FormatsContainer.class);
            } finally {
                reader.close();
            }
            formats = new SparseArray<>();
            for(Format format : formatsContainer.formatsList) {
                formats.put(format.id, format);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        grayPaint = BitmapHelper.createEmptyFieldPaint(context);

        collageIdTextPaint = BitmapHelper.createColorPaint(context, Color.RED);
        collageIdTextPaint.setTextSize(context.getResources().getDimensionPixelSize(R.dimen.collage_id_font_size));
        collageIdTextPaint.setTextAlign(Paint.Align.CENTER);
        collageIdTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        collageItemPaint = BitmapHelper.createColorPaint(context,Color.WHITE);
        collageSeparatorColor = Color.LTGRAY;
        whiteColor = context.getResources().getColor(R.color.collage_white);

        // Example: a 200 px desired height and a 148 x 105 mm first horizontal format give 200 *
        // 1.4095 = 281 px; the ratio is a float division because width and height are floats.
        int desiredHeight = context.getResources().getDimensionPixelSize(R.dimen.collage_height);
        collageWidth = (int) (
                        desiredHeight
                        * (getDefaultHorizontalFormat().width
                        / getDefaultHorizontalFormat().height)
        );
    }

    /**
     * Requires load; id is a position in collages. A cached bitmap is returned as it is, so every
     * caller shares one instance per id.
     */
    public static Bitmap getCollageThumbnail(Format format, int id){
        if(collages == null) {
            throw new IllegalStateException("Collages not preloaded. Call CollagesHelper.load(Context) before using CollagesHelper");
        }

        Bitmap thumbnail = emptyCollageThumbsCache.get(id);
        if(thumbnail != null) {
            return thumbnail;
        } else {
            Collage collage = collages.get(id);

            // proportion scales format pixels down to the thumbnail: a 105 x 148 mm format at 300
            // dpi is 1240 x 1748 px, so with a 281 px width proportion is about 0.2266 and the
            // height is 396 px.
            float proportion = (float) collageWidth / format.getPixelWidth();
            thumbnail = Bitmap.createBitmap(collageWidth, (int) (format.getPixelHeight() * proportion), Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(thumbnail);
            // The separator color stays visible only in the gaps between the item paths drawn over
            // it.
            canvas.drawColor(collageSeparatorColor);

            //Drawing collage
            for(int i = 0; i < collage.getCollageItemList().size(); i++) {
                canvas.drawPath(BitmapHelper.createCollageItemPath(format, collage.getCollageItemList().get(i), proportion), collageItemPaint);
            }

            if(FlavorConstants.SHOW_COLLAGE_ID) {
                Rect bounds = new Rect();
                String idString = Integer.toString(collage.id);
                collageIdTextPaint.getTextBounds(idString, 0, idString.length(), bounds);
                int x = thumbnail.getWidth() / 2;
                // Adding the text bounds height to the thumbnail height before halving places the
                // baseline so the digits sit roughly centered vertically; horizontal centering
                // comes from the paint's CENTER alignment.
                int y = (thumbnail.getHeight() + bounds.height()) / 2;

                canvas.drawText(idString, x, y, collageIdTextPaint);
            }
            emptyCollageThumbsCache.put(id, thumbnail);
        }

        return thumbnail;
    }

    /**
     * Fills each item of collage id with one photo from the media store. Each id reads its own
     * slice of the newest photos, so neighboring collages show different pictures.
     */
    public static Bitmap getFilledCollageThumbnail(Context context, Format format, int id) {
        if(collages == null) {
            throw new IllegalStateException("Collages not preloaded. First call CollagesHelper.load(Context)");
        }
        Bitmap collageThumbnail = filledCollageThumbsCache.get(id);
        if(collageThumbnail != null) {
            return collageThumbnail;
        } else {
            // Example: with item counts 3, 2 and 4, id 2 gives offset 5 and limit 4, so it takes
            // the sixth to ninth newest photos.
            int offset = calculateOffset(id);
            int limit = calculateLimit(id);

            String[] filePathColumn = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

            // Selects JPEGs larger than 512 KiB, newest first; the LIMIT/OFFSET clause is appended
            // to the sort order string so that the provider pages the results.
            Cursor imageCursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    filePathColumn,
                    MediaStore.Images.Media.SIZE + " > 524288 AND " + MediaStore.Images.Media.MIME_TYPE + "='image/jpeg'",
                    null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC LIMIT " + limit + " OFFSET " + offset
            );

            Collage collage = collages.get(id);
            float proportion = (float) collageWidth / format.getPixelWidth();

            collageThumbnail = Bitmap.createBitmap(collageWidth, (int) (format.getPixelHeight() * proportion), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(collageThumbnail);
            canvas.drawColor(whiteColor);
            Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_OVER draws each photo beneath what the canvas already holds, so it shows only
            // where those pixels are not opaque, such as inside the item path drawn just before
            // it.
            bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            // With no matching photos the empty layout is returned instead and nothing goes into
            // the filled cache, so the query runs again on the next call.
            if(imageCursor.getCount() == 0){
                imageCursor.close();
                // display mock collage
                return getCollageThumbnail(format, id);
            }

            try {
            while(imageCursor.moveToNext()) {

                // Cursor position n maps to item n; LIMIT equals the item count, so the position
                // stays inside the item list. With fewer photos than items, the remaining items
                // keep the white background.
                CollageItem collageItem = collage.getCollageItemList().get(imageCursor.getPosition());

                // The bounds of the item's points, scaled to thumbnail pixels, give the box that
                // the photo is decoded to fit.
                float left = BitmapHelper.searchXPointToFit(format, collageItem.getPointList()) * proportion;
                float top =  BitmapHelper.searchYPointToFit(format, collageItem.getPointList()) * proportion;
                float right = BitmapHelper.searchXMax(format, collageItem.getPointList()) * proportion;
                float bottom = BitmapHelper.searchYMax(format, collageItem.getPointList()) * proportion;

                float scaledWidth = right - left;
                float scaledHeight = bottom - top;

                String picturePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                Bitmap scaledPicture = BitmapHelper.decodeScaledBitmapForPreviewFromFile(
                        picturePath,
                        (int) scaledWidth,
                        (int) scaledHeight);

                canvas.drawPath(BitmapHelper.createCollageItemPath(format, collageItem, proportion), BitmapHelper.createTransparentPaint());
                Matrix matrix = new Matrix();
                // Centers the decoded picture inside the item box when its size differs from the
                // box.
                matrix.postTranslate(left + (scaledWidth - scaledPicture.getWidth()) / 2f,
                                     top + (scaledHeight - scaledPicture.getHeight()) / 2f);
                canvas.drawBitmap(scaledPicture, matrix, bitmapPaint);
                // Recycled right after drawing, since only the composite thumbnail is kept.
                scaledPicture.recycle();
            }
            } finally {
                imageCursor.close();
            }

            if(FlavorConstants.SHOW_COLLAGE_ID) {
                Rect bounds = new Rect();
                String idString = Integer.toString(collage.id);
                collageIdTextPaint.getTextBounds(idString, 0, idString.length(), bounds);
                int x = collageThumbnail.getWidth() / 2;
                int y = (collageThumbnail.getHeight() + bounds.height()) / 2;

                canvas.drawText(idString, x, y, collageIdTextPaint);
            }
            filledCollageThumbsCache.put(id, collageThumbnail);
            return collageThumbnail;
        }
    }

    /**
     * Tags the view with the requested id before anything else. The view is blanked while
     * LazyLoadEmptyCollageTask runs, so a reused view does not keep showing a previous collage.
     */
    public static void lazyLoadCollageThumbnail(ImageView imageView, Format format, int id) {
        imageView.setTag(R.string.tag_collage_lazy_load,id);

        Bitmap collageThumbnailFromCache = emptyCollageThumbsCache.get(id);
        if(collageThumbnailFromCache != null) {
            imageView.setImageBitmap(collageThumbnailFromCache);
        } else {
            imageView.setImageBitmap(null);
            (new LazyLoadEmptyCollageTask(id, imageView, format)).execute();
        }
    }

    /**
     * Same pattern as lazyLoadCollageThumbnail, but against the filled cache and
     * LazyLoadFilledCollageTask.
     */
    public static void lazyLoadFilledCollageThumbnail(Context context, ImageView imageView, int id, Format format) {
        imageView.setTag(R.string.tag_collage_lazy_load,id);

        Bitmap filledCollageThumbnailFromCache = filledCollageThumbsCache.get(id);
        if(filledCollageThumbnailFromCache != null) {
            imageView.setImageBitmap(filledCollageThumbnailFromCache);
        } else {
            imageView.setImageBitmap(null);
            (new LazyLoadFilledCollageTask(context, id, imageView, format)).execute();
        }

    }

    /**
     * Page size of the media query: one photo per item of the collage.
     */
    private static int calculateLimit(int id) {
        return collages.get(id).getCollageItemList().size();
    }

    /**
     * Sums the item counts of all collages before id, so the loop runs id times.
     */
    private static int calculateOffset(int id) {
        int accumulator = 0;
        for(int i = 0; i < id; i++) {
            accumulator += collages.get(i).getCollageItemList().size();
        }
        return accumulator;
    }

    /**
     * Only the empty-layout cache responds; the filled cache keeps its bitmaps at every trim
     * level. MODERATE or worse empties it, and BACKGROUND halves it on API 17 and later.
     */
    @Override
    public void onTrimMemory(int level) {
        if (level >= TRIM_MEMORY_MODERATE) {
            emptyCollageThumbsCache.evictAll();
        } else if (level >= TRIM_MEMORY_BACKGROUND && Build.VERSION.SDK_INT >= 17) {
            emptyCollageThumbsCache.trimToSize(emptyCollageThumbsCache.size() / 2);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Nothing to do here.
    }

    @Override
    public void onLowMemory() {
        // Nothing to do here
    }

    /**
     * A square format is reported as vertical here, while Format.isVertical reports it as not
     * vertical.
     */
    public static String getFormatOrientation(Format format) {
        if(format.width > format.height) {
            return Format.ORIENTATION_HORIZONTAL;
        } else {
            return Format.ORIENTATION_VERTICAL;
        }
    }

    /**
     * Adds nothing to LruCache except fixing the key and value types.
     */
    private static class CollageLruCache extends LruCache<Integer, Bitmap> {

        public CollageLruCache(int size) {
            super(size);
        }
    }

}
