/*
 * Decodes image files into downsampled or scaled bitmaps, builds polygon paths and paints for
 * collage fields, and composites a collage item's photo onto a canvas. Most decode methods use the
 * same two passes: a bounds-only decode fills options.outWidth and outHeight,
 * calculateInSampleSize picks a power-of-two subsample from them, then a real decode runs.
 * loadBitmapSnippetWithBleeds ties the parts together: it decodes the item's file, draws the
 * item's path, then uses DST_OVER to put the colour-adjusted photo and then the background behind
 * what is already drawn. The matrix helpers map an image of a given size so it covers a Format's
 * pixel area, optionally shifted to drop the bleed.
 */
package pl.dalmevia.mobile.neokartka.utils;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.dalmevia.mobile.neokartka.cardmodels.CollageItem;
import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.dalmevia.mobile.neokartka.cardmodels.Point;
import pl.renririo.neokartka.R;

public class BitmapHelper {
    /**
     * Needs options already filled by a bounds-only decode, and returns 1 when the image fits in
     * either dimension. For a 4000x3000 raw image and a 1000x750 request, the halves are
     * 2000x1500; 2000>1000 and 1500>750 give 2, then 1000>1000 fails, so it returns 2 and the
     * decode is 2000x1500.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Choose the largest power of 2 that keeps both halved dimensions
            // larger than the requested height and width.
            while ((heightRatio / inSampleSize) > reqHeight
                    && (widthRatio / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeBitmapFromFile(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, no pixels are allocated; the call only fills outWidth and
        // outHeight for the sample-size calculation.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);

    }

    public static Bitmap decodeScaledFullBitmapFromFile(String path, int reqWidth,
                                                        int reqHeight, int minInSample) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // minInSample is a floor on subsampling, so the decode can be smaller than
        // calculateInSampleSize alone would allow but never larger.
        if (options.inSampleSize < minInSample) {
            options.inSampleSize = minInSample;
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);

    }

    public static Bitmap decodeScaledBitmapFromFile(String path, int reqWidth, int reqHeight, float scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = BitmapHelper.calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;

        // Computed before the second decode overwrites outWidth and outHeight, so the final size
        // is the raw size times scale; inSampleSize only lowers the memory used while decoding.
        int width = (int) (options.outWidth * scale);
        int height = (int) (options.outHeight * scale);

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }

    /// makes *preview* of bitmap scaled to cover width and height, keeping its aspect ratio
    public static Bitmap decodeScaledBitmapForPreviewFromFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = BitmapHelper.calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;

        float fscale = 1;
        // Compares aspect ratios to pick the axis that must match exactly so the result covers the
        // box. A 4000x3000 image for a 1000x1000 box is wider, so fscale is 1000/3000 and the
        // result is 1333x1000.
        if (options.outWidth / (float) options.outHeight > reqWidth / (float) reqHeight) {
            fscale = reqHeight / (float) options.outHeight;
            reqWidth = (int) (options.outWidth * fscale);

        } else {
            fscale = reqWidth / (float) options.outWidth;
            reqHeight = (int) (options.outHeight * fscale);
        }

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }


    public static Bitmap decodeScaledBitmapFromFile(String path, float scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inJustDecodeBounds = false;

        // No inSampleSize is set here, so the file is decoded at full resolution before scaling.
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, (int) (options.outWidth * scale), (int) (options.outHeight * scale), false);
        // createScaledBitmap may return the source itself when the size does not change
        if (scaled != bitmap) {
            bitmap.recycle();
        }

        return scaled;
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column. loadInBackground
     * runs on the calling thread; null is returned when there is no cursor or no row, and the
     * finally block closes the cursor even on the early return.
     */
    public static String getPath(Uri uri, Context context) {
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(context, uri, projection, null, null, null);
        Cursor cursor = loader.loadInBackground();
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (!cursor.moveToFirst())
                    return null;
                return cursor.getString(column_index);
            } finally {
                cursor.close();
            }
        } else
            return null;
    }

    /**
     * Smallest X of the points in the format's coordinates; an empty list yields
     * Integer.MAX_VALUE.
     */
    public static int searchXPointToFit(final Format format, List<Point> pointList) {
        int result = Integer.MAX_VALUE;
        for (int i = 0; i < pointList.size(); i++) {
            result = Math.min(result, pointList.get(i).getX(format));
        }
        return result;
    }

    public static int searchYPointToFit(final Format format, List<Point> pointList) {
        int result = Integer.MAX_VALUE;
        for (int i = 0; i < pointList.size(); i++) {
            result = Math.min(result, pointList.get(i).getY(format));
        }
        return result;
    }

    /**
     * Largest X of the points; an empty list yields Integer.MIN_VALUE.
     */
    public static int searchXMax(final Format format, List<Point> pointList) {
        int result = Integer.MIN_VALUE;
        for (int i = 0; i < pointList.size(); i++) {
            result = Math.max(result, pointList.get(i).getX(format));
        }
        return result;
    }

    public static int searchYMax(final Format format, List<Point> pointList) {
        int result = Integer.MIN_VALUE;
        for (int i = 0; i < pointList.size(); i++) {
            result = Math.max(result, pointList.get(i).getY(format));
        }
        return result;
    }

    /**
     * Sorts a copy, leaving the caller's list in its order, and takes the second and third
     * smallest X as left and right, then does the same for Y. With X values 0, 10, 90, 100 the
     * rectangle spans 10 to 90. At least three points are needed, or get(2) throws.
     */
    public static Rect findLeastRectangle(final Format format, List<Point> pointList) {
        List<Point> list = new ArrayList<Point>(pointList);

        Collections.sort(list, new Comparator<Point>() {
            @Override
            public int compare(Point point, Point point2) {
                Integer x1 = point.getX(format);
                Integer x2 = point2.getX(format);
                return x1.compareTo(x2);
            }
        });

        int x1 = list.get(1).getX(format);
        int x2 = list.get(2).getX(format);

        Collections.sort(list, new Comparator<Point>() {
            @Override
            public int compare(Point point, Point point2) {
                Integer y1 = point.getY(format);
                Integer y2 = point2.getY(format);
                return y1.compareTo(y2);
            }
        });

        int y1 = list.get(1).getY(format);
        int y2 = list.get(2).getY(format);


        return new Rect(x1, y1, x2, y2);
    }

    public static Path createCollageItemPath(final Format format, final CollageItem item, final float scale) {
        List<Point> pointList = item.getPointList();

        Path result = new Path();

        result.setFillType(Path.FillType.EVEN_ODD);
        // Starts at point 0, walks the remaining points in reverse order, and returns to point 0
        // before closing the path.
        result.moveTo(pointList.get(0).getXinProportion(format, scale), pointList.get(0).getYinProportion(format, scale));
        for (int i = pointList.size() - 1; i > 0; i--) {
            result.lineTo(pointList.get(i).getXinProportion(format, scale), pointList.get(i).getYinProportion(format, scale));
        }

        result.lineTo(pointList.get(0).getXinProportion(format, scale), pointList.get(0).getYinProportion(format, scale));
        result.close();

        return result;
    }

    public static Path createCollageItemPathIncludePrinterMargin(final Format format, final CollageItem item, Rect printerMargin, final float scale) {
        List<Point> pointList = item.getPointList();

        Path result = new Path();

        result.setFillType(Path.FillType.EVEN_ODD);
        // The margin is added in format units before scaling, then truncated: X 100, left margin
        // 20 and scale 0.5 give 60.
        result.moveTo((int) ((pointList.get(0).getX(format) + printerMargin.left) * scale), (int) ((pointList.get(0).getY(format) + printerMargin.top) * scale));
        for (int i = pointList.size() - 1; i > 0; i--) {
            result.lineTo((int) ((pointList.get(i).getX(format) + printerMargin.left) * scale), (int) ((pointList.get(i).getY(format) + printerMargin.top) * scale));
        }

        result.lineTo((int) ((pointList.get(0).getX(format) + printerMargin.left) * scale), (int) ((pointList.get(0).getY(format) + printerMargin.top) * scale));
        result.close();

        return result;
    }

    public static Paint createTransparentPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        // CLEAR erases whatever lies under the drawn shape, so the colour has no effect on the
        // result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        return paint;
    }

    public static Paint createEmptyFieldPaint(Context context) {
        return BitmapHelper.createColorPaint(context, context.getResources().getColor(R.color.collage_empty_field));
    }

    public static Paint createColorPaint(Context context, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    public static void loadBitmapSnippet(Canvas canvas, int width, int height, Context context, CollageItem collageItem, Paint fieldPaint, float heightProportion, int backgroundColor) {
        // An empty Rect gives zero margins, so positions are not shifted.
        loadBitmapSnippetWithBleeds(canvas, width, height, context, collageItem, fieldPaint, heightProportion, backgroundColor, new Rect());
    }

    public static void loadBitmapSnippetWithBleeds(Canvas canvas, int width, int height, Context context, CollageItem collageItem, Paint fieldPaint, float heightProportion, int backgroundColor, Rect printerMargin) {
        // heightProportion serves both as the decode scale and as the scale for the item's
        // position below.
        Bitmap bitmap = decodeScaledBitmapFromFile(Utils.getImagePath(context, collageItem.getBitmapFileName()), width, height, heightProportion);

        // The later draws use DST_OVER and land behind existing pixels, so this field and any
        // earlier content stay on top and the photo shows only where the canvas is not opaque.
        canvas.drawPath(collageItem.getPath(), fieldPaint);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        ColorMatrixColorFilter cf = BitmapHelper.setContrastAndBrightness(collageItem.getContrast(), collageItem.getBrightness());
        paint.setColorFilter(cf);

        Matrix m = new Matrix();
        // Post-concatenation order matters: rotate about the bitmap centre in its own pixels,
        // scale about the origin, then move by the item position plus margin, scaled from format
        // units to canvas units.
        m.postRotate(collageItem.getAngle(), bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        m.postScale(collageItem.getScale(), collageItem.getScale());
        m.postTranslate((collageItem.getPosX() + printerMargin.left) * heightProportion, (collageItem.getPosY() + printerMargin.top) * heightProportion);

        canvas.drawBitmap(bitmap, m, paint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // Drawn last with DST_OVER, the background fills only what the field and photo left
        // uncovered.
        canvas.drawRect(0, 0, width, height, paint);
    }

    /**
     * The offset keeps mid-grey 127.5 fixed under any contrast, then brightness shifts all three
     * colour channels. With contrast 2 and brightness 0, b is -127.5: 127.5 stays 127.5 and 200
     * becomes 272.5, which clamps to 255. Alpha is left unchanged.
     */
    public static ColorMatrixColorFilter setContrastAndBrightness(float contrast, float brightness) {
        float a = contrast;
        float b = (-.5f * contrast + .5f) * 255.0f + brightness;
        float[] array = {
                a, 0, 0, 0, b,
                0, a, 0, 0, b,
                0, 0, a, 0, b,
                0, 0, 0, 1, 0
        };

        ColorMatrix cm = new ColorMatrix(array);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Cross-multiplies to compare aspect ratios without division, then uses the larger of the two
     * scales so the image covers the format and overflows along one axis, centred by a negative
     * shift. A 400x400 image in a 1000x500 format scales by 2.5 to 1000x1000 and moves up by 250.
     */
    public static Matrix getFillingMatrixForFormat(Format format, float width, float height) {
        Matrix matrix = new Matrix();
        float proportion;
        float xtrans;
        float ytrans;

        if ((format.getPixelHeightWithBleed() * width) > (format.getPixelWidthWithBleed() * height)) {
            // scale to format.pixelHeightWithBleed and centre horizontally
            proportion = (float) format.getPixelHeightWithBleed() / height;
            xtrans = (format.getPixelWidthWithBleed() - width * proportion) * 0.5f;
            ytrans = 0;
        } else {
            // scale to format.pixelWidthWithBleed and centre vertically
            proportion = (float) format.getPixelWidthWithBleed() / width;
            ytrans = (format.getPixelHeightWithBleed() - height * proportion) * 0.5f;
            xtrans = 0;
        }

        matrix.setScale(proportion, proportion);
        matrix.postTranslate((int) (xtrans + 0.5f), (int) (ytrans + 0.5f));

        return matrix;
    }

    public static Matrix getFillingMatrixForFormatCuttingBleeds(Format format, float width, float height) {
        Matrix matrix = getFillingMatrixForFormat(format, width, height);

        // Half of the bleed is cut from each side: 1050 wide with bleed and 1000 without gives a
        // shift of 25.
        int trimX = (format.getPixelWidthWithBleed() - format.getPixelWidth()) / 2;
        int trimY = (format.getPixelHeightWithBleed() - format.getPixelHeight()) / 2;
        matrix.postTranslate(-trimX, -trimY);

        return matrix;
    }

}
