package pl.dalmevia.mobile.neokartka.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.dalmevia.mobile.avantispayments.log.DalmeviaLog;
import pl.dalmevia.mobile.neokartka.entities.GalleryElement;

/**
 * Loads an element's image (a URL or a local file) into an ImageView on background threads. A
 * downloaded image is kept as a file in the cache directory and in memory, decoded down to at most
 * the requested size; the stub shows until it is there.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	/** Longest side in px for the size types SMALL, MEDIUM and BIG. */
	private static final int[] MAX_SIDE = {512, 1024, 2048};

	private final File cacheDir;
	private final ExecutorService executor;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private int stubId;

	public ImageLoader(Context context, int threads) {
		cacheDir = new File(context.getCacheDir(), "neokartka_images");
		cacheDir.mkdirs();
		executor = Executors.newFixedThreadPool(Math.max(1, threads));
	}

	public void setStubId(int stubId) {
		this.stubId = stubId;
	}

	/**
	 * @param sizeType GalleryElement.SIZE_TYPE_*: the largest side the image is decoded to
	 * @param fitView  also keep it no larger than the view once the view is laid out
	 */
	public void displayImage(final GalleryElement element, final ImageView imageView, int sizeType, boolean fitView) {
		final String path = element.getLocalizationPath();
		int side = MAX_SIDE[Math.max(0, Math.min(MAX_SIDE.length - 1, sizeType - 1))];
		if (fitView && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
			side = Math.min(side, Math.max(imageView.getWidth(), imageView.getHeight()));
		}
		final String key = path + "#" + side;
		Bitmap cached = memoryCache.get(key);
		if (cached != null) {
			imageView.setTag(key);
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setTag(key);
		if (stubId != 0) {
			imageView.setImageResource(stubId);
		}
		final int maxSide = side;
		executor.execute(() -> {
			Bitmap bitmap = load(path, maxSide);
			if (bitmap == null) {
				return;
			}
			memoryCache.put(key, bitmap);
			handler.post(() -> {
				// The view may have been given another image meanwhile.
				if (key.equals(imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				}
			});
		});
	}

	private Bitmap load(String path, int maxSide) {
		try {
			File file;
			if (path.startsWith("http://") || path.startsWith("https://")) {
				file = new File(cacheDir, Integer.toHexString(path.hashCode()));
				if (!file.exists()) {
					File part = new File(cacheDir, file.getName() + ".part");
					try (InputStream in = new URL(path).openStream(); OutputStream out = new FileOutputStream(part)) {
						byte[] buffer = new byte[8192];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
					}
					part.renameTo(file);
				}
			} else {
				file = new File(path);
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file.getPath(), bounds);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			while ((Math.max(bounds.outWidth, bounds.outHeight) + options.inSampleSize - 1) / options.inSampleSize > maxSide) {
				options.inSampleSize *= 2;
			}
			return BitmapFactory.decodeFile(file.getPath(), options);
		} catch (Exception e) {
			DalmeviaLog.e(TAG, "cannot load " + path, e);
			return null;
		}
	}
}
