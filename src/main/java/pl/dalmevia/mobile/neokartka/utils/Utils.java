/*
 * Stores, loads and copies image files in app-private directories, naming each new file by a
 * random UUID and passing that bare name around so later calls can rebuild its path through
 * getImageFile, getThumbnailFile or getFullBitmapFile. Thumbnails and full bitmaps are written as
 * JPEG at quality 100, and both resolve to the image_thumbnails directory; copied camera or
 * content images go to the images directory without an extension. Other helpers cover gallery
 * export, locale fallback, app version and package lookups, a debug overlay for card bleeds and a
 * Polish network check.
 */
package pl.dalmevia.mobile.neokartka.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import pl.dalmevia.mobile.neokartka.cardmodels.Format;
import pl.renririo.neokartka.R;

public class Utils
{

	public final static int CAMERA_REQUEST = 1818;

	public static final String IMAGES_FOLDER_NAME = "images";
	public static final String IMAGE_THUMBNAILS_FOLDER_NAME = "image_thumbnails";
	/**
	 * Final collages folder
	 */
	public static final String IMAGE_COLLAGES = "image_thumbnails";

	public static String getThumbnailPath(Context context, String imageName)
	{
		return getThumbnailFile(context, imageName).getAbsolutePath();
	}

	public static String getFullBitmapPath(Context context, String imageName)
	{
		return getFullBitmapFile(context, imageName).getAbsolutePath();
	}

	/**
	 * BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
	 */
	public static Bitmap loadThumbnail(Context context, String imageName)
	{
		return BitmapFactory.decodeFile(getThumbnailFile(context, imageName)
				.getAbsolutePath());
	}

	/**
	 * Returns only the generated file name, not the path, or null when opening or closing the file
	 * fails.
	 */
	public static String saveThumbnail(Context context, Bitmap bitmap)
	{
		String fileName = String.format("%s.jpg", UUID.randomUUID().toString());
		File file = getThumbnailFile(context, fileName);

		try
		{
			FileOutputStream stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			stream.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			fileName = null;
		} catch (IOException e)
		{
			e.printStackTrace();
			fileName = null;
		}
		return fileName;
	}
	
	public static Bitmap loadFullBitmap(Context context, String imageName)
	{
		return BitmapFactory.decodeFile(getFullBitmapFile(context, imageName)
				.getAbsolutePath());
	}
	
	/**
	 * Hands the scaled decode to BitmapHelper with the requested width and height and a fixed last
	 * argument of 2.
	 */
	public static Bitmap loadScaledFullBitmap(Context context, String imageName, int width, int height)
	{
		return BitmapHelper.decodeScaledFullBitmapFromFile(getFullBitmapFile(context, imageName)
				.getAbsolutePath(), width, height, 2);
	}
	
	/**
	 * Works like saveThumbnail, and getFullBitmapFile resolves to the same directory, so both
	 * kinds of file sit side by side under distinct UUID names.
	 */
	public static String saveFullBitmap(Context context, Bitmap bitmap)
	{
		String fileName = String.format("%s.jpg", UUID.randomUUID().toString());
		File file = getFullBitmapFile(context, fileName);

		try
		{
			FileOutputStream stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

			stream.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			fileName = null;
		} catch (IOException e)
		{
			e.printStackTrace();
			fileName = null;
		}
		return fileName;
	}
	
	

	/**
	 * fileName is a source path. The result is the new UUID name in the images folder, and it is
	 * returned even if the copy failed, because copyFile only prints its errors.
	 */
	public static String handleCameraResult(Context context, String fileName)
	{
		Context appContext = context.getApplicationContext();
		fileName = copyFileIntoImageFolder(appContext, fileName);
		return fileName;
	}

	public static void removeImageFile(Context context, String fileName)
	{
		File file = getImageFile(context, fileName);
		file.delete();
	}

	/**
	 * Copies the whole file in one FileChannel.transferTo call. Errors are printed, not thrown;
	 * closeQuietly in finally closes streams left open when an exception skips the explicit close,
	 * and closing an already closed stream has no effect.
	 */
	public static void copyFile(String src, String dst)
	{
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try
		{
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inStream.close();
			outStream.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
	}

	public static void copyFile(Context context, Uri srcUri, String dst)
	{
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		try
		{
			// The stream opened for srcUri is cast to FileInputStream to get a channel; a provider
			// returning another stream type throws ClassCastException, which is not caught here.
			inStream = (FileInputStream) context
					.getContentResolver().openInputStream(srcUri);
			outStream = new FileOutputStream(dst);
			FileChannel inChannel = inStream.getChannel();
			FileChannel outChannel = outStream.getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inStream.close();
			outStream.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			IOUtils.closeQuietly(inStream);
			IOUtils.closeQuietly(outStream);
		}
	}

	public static String copyFileIntoImageFolder(Context context, Uri srcUri)
	{
		// The copy is stored under a bare UUID name with no extension.
		String copiedFileName = UUID.randomUUID().toString();
		copyFile(context, srcUri, getImagePath(context, copiedFileName));
		return copiedFileName;
	}

	public static String copyFileIntoImageFolder(Context context, String srcPath)
	{
		String copiedFileName = UUID.randomUUID().toString();
		copyFile(srcPath, getImagePath(context, copiedFileName));
		return copiedFileName;
	}

	public static File getNewExternalImageFile(Context context)
			throws IOException
	{
		// Gives a name such as JPEG_yyyyMMdd_HHmmss_, and createTempFile adds a unique suffix
		// before .jpg; the file goes in the app's external Pictures directory, and IOException is
		// thrown when it cannot be created.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale
				.getDefault()).format(new Date());

		String imageFileName = "JPEG_" + timeStamp + "_";

		return File.createTempFile(imageFileName, ".jpg", context
				.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
	}

	public static File getImageFile(Context context, String fileName)
	{
		// getDir creates the private app_-prefixed directory if needed; mode 0 is MODE_PRIVATE.
		File container = context.getDir(IMAGES_FOLDER_NAME, 0);
		return new File(container, fileName);
	}

	public static File getThumbnailFile(Context context, String fileName)
	{
		File container = context.getDir(IMAGE_THUMBNAILS_FOLDER_NAME, 0);
		return new File(container, fileName);
	}
	
	public static File getFullBitmapFile(Context context, String fileName)
	{
		File container = context.getDir(IMAGE_THUMBNAILS_FOLDER_NAME, 0);
		return new File(container, fileName);
	}
	
	public static String getImagePath(Context context, String fileName)
	{
		return getImageFile(context, fileName).getAbsolutePath();
	}
	
	/**
	 * Exact, case-sensitive match; a null cardName throws NullPointerException.
	 */
	public static boolean isCardIndividual(String cardName)
	{
		return cardName.equals("kartka_indywidualna");
	}
	
	public static boolean isTablet(Context context)
	{
	    // Reads a resource boolean, which can vary with resource qualifiers, unlike the
	    // screen-diagonal check in Transformer.
	    return context.getResources().getBoolean(R.bool.isTablet);
	}

	/**
	 * Any failure, a missing package included, gives an empty string; getPackageName below follows
	 * the same rule.
	 */
	public static String getAppVersion(Context ctx)
	{
		try
		{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e)
		{
			return "";
		}
	}

	public static String getPackageName(Context ctx)
	{
		try
		{
			return ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0).packageName;
		} catch (Exception e)
		{
			return "";
		}
	}
	
	/**
	 * Polish and English locales pass through with their country intact; any other language, such
	 * as German, becomes Locale.ENGLISH.
	 */
	public static Locale transformLocaleIfNeeded(Locale locale)
	{
		String language = locale.getLanguage();		
		if (!language.equalsIgnoreCase("PL") && !language.equalsIgnoreCase("EN"))
		{
			return Locale.ENGLISH;
		} else
		{
			return locale;
		}
	}
	
	/**
	 * Writes a quality-85 JPEG to the root of external storage, then asks MediaStore to add it to
	 * the gallery. The insert is attempted even when the write failed, and its
	 * FileNotFoundException is only printed.
	 */
	public static void savePhotoToExternal(Context context, Bitmap bitmap, String photoName)
	{
		String galeryPath = Environment.getExternalStorageDirectory().toString();
		File file = new File(galeryPath, photoName);
		OutputStream fOut = null;
		try
		{
			fOut = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
			fOut.flush();
			fOut.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(fOut);
		}
		try 
		{
			MediaStore.Images.Media.insertImage
			(
				context.getContentResolver(),
				file.getAbsolutePath(),
				file.getName(),
				file.getName()
			);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}		
	}
	
	
	/**
	 * Fills a translucent rectangle (alpha 50 of 255) of the format's pixel size, offset by the
	 * left and top bleeds, all scaled by dpiRatio: a left bleed of 10 at ratio 2 starts the box at
	 * x = 20.
	 */
	public static void drawDebugBleedsOutline(Format format, Canvas output, float dpiRatio)
	{
		Rect bleeds = format.getBleeds();	
		
		Paint mPaint = new Paint();
		mPaint.setARGB(50, 20, 50, 20);
		output.drawRect(bleeds.left * dpiRatio, 
				bleeds.top * dpiRatio, 
				bleeds.left * dpiRatio + format.getPixelWidth() * dpiRatio, 
				bleeds.top * dpiRatio + format.getPixelHeight() * dpiRatio,
				mPaint);
	}
	
    /**
     * Returns true only when the registered network's MCC is 260, as in "26002". The operator must
     * be longer than three characters, and both the MCC and the rest must be digits, or parseInt
     * throws NumberFormatException; an empty operator gives false.
     */
    public static boolean checkMccPoland(Context ctx)
    {
		TelephonyManager tel = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    String networkOperator = tel.getNetworkOperator();

		int mccInt = -1;
		// operator is MCC (3 digits) followed by MNC; empty when not registered
		if (networkOperator != null && networkOperator.length() > 3) {
			mccInt = Integer.parseInt(networkOperator.substring(0, 3));
		    Integer.parseInt(networkOperator.substring(3));
		}
		
		return mccInt == 260;
    }
}
