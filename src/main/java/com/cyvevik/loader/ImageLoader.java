package com.cyvevik.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.filetransfer.FileDownloadCustom;
import com.cyvevik.filetransfer.FileTransferBase;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews off the main thread. The key is either a local file path or a
 * file-server path (profile/<id>.jpg, group/<name>.jpg, transfer/...), which is downloaded into
 * the app's cache folder. Decoded bitmaps are kept in a MemoryCache under the key.
 * Callers set the key as the view's tag; a bitmap is applied only while the tag still equals it.
 */
public class ImageLoader {

	private static ImageLoader sImageLoader;

	private Context mContext;
	private MemoryCache mMemoryCache;
	private ExecutorService mExecutorService;
	private Handler mHandler;
	// key of the bitmap this loader last put into each view
	private Map<ImageView, String> mShownKeys;

	private ImageLoader(Context context) {
		mContext = context.getApplicationContext();
		mMemoryCache = new MemoryCache();
		mExecutorService = Executors.newFixedThreadPool(3, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				// daemon, so idle loader threads never keep the process alive
				Thread thread = new Thread(runnable, "ImageLoader");
				thread.setDaemon(true);
				return thread;
			}
		});
		mHandler = new Handler(Looper.getMainLooper());
		mShownKeys = new WeakHashMap<ImageView, String>();
	}

	public static synchronized ImageLoader getInstance(Context context) {
		if (sImageLoader == null)
			sImageLoader = new ImageLoader(context);
		return sImageLoader;
	}

	/**
	 * Shows the image of a local path or server path in the view. Call on the main thread.
	 * 
	 * @param pathOrUrl local file path or file-server path, also the cache key
	 * @param imageView target view; its tag should be pathOrUrl
	 * @param isServerImage callers' hint that the image is on the file server. Both values are
	 *            passed for the same column, so the source is chosen from the string instead: an
	 *            existing file is decoded, anything else is downloaded.
	 */
	public void displayImage(String pathOrUrl, ImageView imageView, boolean isServerImage) {
		if (pathOrUrl == null || pathOrUrl.trim().length() == 0 || imageView == null)
			return;
		// a view without a tag (GroupAdapter) is tagged here so the check below works
		if (imageView.getTag() == null)
			imageView.setTag(pathOrUrl);

		Bitmap bitmap = mMemoryCache.get(pathOrUrl);
		if (bitmap != null) {
			showBitmap(imageView, pathOrUrl, bitmap);
			return;
		}
		// a recycled view must not keep another row's picture while this one loads
		String shownKey = mShownKeys.get(imageView);
		if (shownKey != null && !shownKey.equals(pathOrUrl)) {
			imageView.setImageBitmap(null);
			mShownKeys.remove(imageView);
		}
		mExecutorService.submit(new ImageLoadTask(pathOrUrl, imageView, getRequiredSize(imageView)));
	}

	/**
	 * @return the cached bitmap of the key, or null
	 */
	public Bitmap getBitmapFromCache(String pathOrUrl) {
		if (pathOrUrl == null)
			return null;
		return mMemoryCache.get(pathOrUrl);
	}

	private void showBitmap(ImageView imageView, String key, Bitmap bitmap) {
		if (key.equals(imageView.getTag())) {
			imageView.setImageBitmap(bitmap);
			mShownKeys.put(imageView, key);
		}
	}

	/**
	 * Decode size: the view's size, else its layout size, else half the screen width.
	 */
	private int getRequiredSize(ImageView imageView) {
		int size = Math.max(imageView.getWidth(), imageView.getHeight());
		ViewGroup.LayoutParams params = imageView.getLayoutParams();
		if (size <= 0 && params != null)
			size = Math.max(params.width, params.height);
		if (size <= 0)
			size = mContext.getResources().getDisplayMetrics().widthPixels / 2;
		return Math.max(size, 1);
	}

	/**
	 * Local file for a key: the key itself when it is an existing file, else null.
	 */
	private File getLocalFile(String key) {
		File file = new File(key);
		return file.isFile() ? file : null;
	}

	/**
	 * Downloads a server path into the cache folder. On failure the copy from an earlier download
	 * is used, if there is one.
	 */
	private File downloadFile(String key) {
		File cacheDir = new File(mContext.getCacheDir(), "images");
		if (!cacheDir.exists())
			cacheDir.mkdirs();
		File cacheFile = new File(cacheDir, key.replace('/', '_'));
		File tempFile = null;
		try {
			tempFile = File.createTempFile("download", ".tmp", cacheDir);
			FileDownloadCustom fileDownloadCustom = new FileDownloadCustom(key,
					FileTransferBase.getDownloadFileType(key), null, mContext);
			File downloaded = fileDownloadCustom.download(tempFile, true);
			if (downloaded != null && downloaded.length() > 0 && downloaded.renameTo(cacheFile))
				return cacheFile;
		} catch (Exception e) {
			Log.e("ImageLoader", "download failed for " + key + ": " + e.getMessage());
		} finally {
			if (tempFile != null && tempFile.exists())
				tempFile.delete();
		}
		return cacheFile.isFile() && cacheFile.length() > 0 ? cacheFile : null;
	}

	/**
	 * Sampled decode so the bitmap is not much larger than the view.
	 */
	private Bitmap decodeFile(File file, int requiredSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inSampleSize = AppUtilMethods.calculateInSampleSize(options, requiredSize, requiredSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private class ImageLoadTask implements Runnable {
		private final String mKey;
		private final ImageView mImageView;
		private final int mRequiredSize;

		ImageLoadTask(String key, ImageView imageView, int requiredSize) {
			mKey = key;
			mImageView = imageView;
			mRequiredSize = requiredSize;
		}

		@Override
		public void run() {
			// skip work for a view that was rebound to another key meanwhile
			if (!mKey.equals(mImageView.getTag()))
				return;
			try {
				Bitmap bitmap = mMemoryCache.get(mKey);
				if (bitmap == null) {
					File file = getLocalFile(mKey);
					if (file == null && FileTransferBase.getDownloadFileType(mKey) != FileTransferBase.FileType.unknown)
						file = downloadFile(mKey);
					if (file == null)
						return;
					bitmap = decodeFile(file, mRequiredSize);
					if (bitmap == null)
						return;
					mMemoryCache.put(mKey, bitmap);
				}
				final Bitmap result = bitmap;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showBitmap(mImageView, mKey, result);
					}
				});
			} catch (Throwable t) {
				// OutOfMemoryError included: the view keeps its placeholder
				Log.e("ImageLoader", "loading " + mKey + " failed: " + t);
			}
		}
	}
}
