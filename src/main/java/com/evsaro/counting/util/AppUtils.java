/*
 * Static helpers for an Android counting app that convert dates to and from tick counts, load and
 * downsample bitmaps, read and zip files, keep a cloud upload queue, export counting results, and
 * report device, network and dialog state. The upload queue is one shared state: a JSON list
 * stored in Preferences under "cloud-queue-list", which every queue method loads whole, edits and
 * writes back whole. Of these, only removeQueueItem and enqueueUpload hold the class lock. The
 * export methods share one path: delete old .cnt files, sort the activity's tags, build a
 * CountingResults object, serialise it with Gson, encrypt it, write it to a temporary "data" file,
 * zip it with the image, then delete the temporary file. The progress dialog is a second shared
 * state, set by showProgress and cleared by dismissProgress.
 */
package com.evsaro.counting.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evsaro.counting.Activities.MainActivity;
import com.evsaro.counting.CountingManager;
import com.evsaro.counting.Dropbox.CLOUD_STORAGE_TYPE;
import com.evsaro.counting.Dropbox.OPERATION_TYPE;
import com.evsaro.counting.Dropbox.QueueItem;
import com.evsaro.counting.files.FileNames;
import com.evsaro.counting.session.UserSession;
import com.evsaro.countinglib.CountingConfig;
import com.evsaro.countinglib.CountingResultItem;
import com.evsaro.countinglib.CountingResults;
import com.evsaro.countinglib.Tag;
import com.evsaro.countpipes.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class AppUtils {

	/**
	 * The one dialog shown by showProgress, kept so dismissProgress can close it; it is null when
	 * no dialog is being tracked.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Each millisecond is 10000 ticks, so one tick is 100 nanoseconds, and the fixed offset is
	 * added on top; millis 0 gives 621355968000000000 and millis 1 gives 621355968000010000.
	 */
	public static long millisToTicks(long millis) {
		return millis * 10000 + 621355968000000000L;
	}

	public static long dateToTicks(Date date) {
		return millisToTicks(date.getTime());

	}

	/**
	 * Undoes millisToTicks; the integer division drops ticks finer than a millisecond, so
	 * 621355968000015000 gives 1 ms after the epoch.
	 */
	public static Date ticksToDate(long ticks) {
		return new Date((ticks - 621355968000000000L) / 10000);
	}

	public static long nowTicks() {
		return millisToTicks(System.currentTimeMillis());
	}

	/**
	 * The difference is converted to whole days by truncation toward zero, so 36 hours gives 1 and
	 * -36 hours gives -1.
	 */
	public static int daysBetween(Date startDate, Date endDate) {
		long sd = startDate.getTime();
		long ed = endDate.getTime();
		long diff = sd - ed;

		return (int) TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
	}

	public static int getDaysInCurrentMonth() {
		Calendar c = Calendar.getInstance();
		return c.getActualMaximum(Calendar.DATE);
	}

	/**
	 * Calendar.add clamps the day of month when the next month is shorter, so the month advanced
	 * to is always the following one, and getActualMaximum then returns its length, for example 28
	 * or 29 when run in a January.
	 */
	public static int getDaysInNextMonth() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, 1);// add 1 month
		return c.getActualMaximum(Calendar.DATE);
	}

	/**
	 * The absolute value makes the order of the two dates irrelevant; the minutes are truncated,
	 * so 90 seconds apart gives 1.
	 */
	public static long minutesBetween(Date startDate, Date endDate) {
		long sd = startDate.getTime();
		long ed = endDate.getTime();
		long diff = ed - sd;
		return Math.abs(TimeUnit.MILLISECONDS.toMinutes(diff));
	}

	/**
	 * Integer division truncates toward zero, so 1999 ms gives 1 second.
	 */
	public static Long dateToUnixSeconds(Date date) {
		return date.getTime() / 1000;
	}

	public static boolean isSameDay(Date firstDate, Date secondDate) {
		try {
			if (secondDate == null) {
				Log.d("DyveCountingApp", "isSameDay:The dates must not be null");
			}
			// This ignores the time of day of the dates
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(firstDate);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(secondDate);
			if (cal1 == null || cal2 == null) {
				Log.d("DyveCountingApp", "isSameDay:The dates must not be null");
			}
			// Two dates count as the same day when era, year and day of year all match in the
			// default time zone, so the time of day is ignored; any exception, such as a null
			// date, ends in the catch and a false result.
			if (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
					&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.DAY_OF_YEAR) == cal2
							.get(Calendar.DAY_OF_YEAR)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * loads a bitmap from the assets directory
	 * 
	 * @param name
	 *            the name of the file to open
	 * @return a bitmap object. null when fails
	 */
	public static Bitmap loadAssetBitmap(Context context, String name) {
		Bitmap bitmap = null;
		try {
			InputStream stream = context.getAssets().open(name);
			// decodeStream returns null for data it can't decode, so a null result covers both a
			// missing asset and an undecodable one.
			bitmap = BitmapFactory.decodeStream(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static Bitmap loadBitmapFromUrl(Uri fileUrl) {
		Bitmap bitmap = null;
		try {
			if (fileUrl != null) {
				URL url = new URL(fileUrl.toString());
				URLConnection con = url.openConnection();
				// The download runs on the calling thread and blocks it until the whole image is
				// read; any failure is printed and leaves the result null.
				InputStream inputStream = con.getInputStream();
				Bitmap decoded = BitmapFactory.decodeStream(inputStream);
				inputStream.close();
				bitmap = decoded;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Downsamples an image so that neither side exceeds the GPU's maximum texture size and writes
	 * the sample size it used into sampleSize[0]. It first reads only the image bounds, then
	 * briefly creates an EGL pbuffer context to query GL_MAX_TEXTURE_SIZE, halves the bounds until
	 * they fit, and finally decodes, doubling the sample size again on each OutOfMemoryError.
	 */
	public static Bitmap decodeSampledBitmap(String filePath,
			int sampleSize[] ) {
		int inSampleSize = 1;
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
		// outHeight, which the halving loop below then reduces.
		BitmapFactory.decodeFile(filePath, options);

		Bitmap bitmap = null;

		// Calculate inSampleSize
		int MaxTextureSize[] = new int[1];

		// A GL context must be current before glGetIntegerv can report the texture limit, so a
		// tiny 64x64 pbuffer surface and a GLES 1 context are made current just for the query and
		// torn down afterwards.
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		int[] version = new int[2];
		egl.eglInitialize(display, version);

		int[] configAttribs = { EGL10.EGL_COLOR_BUFFER_TYPE,
				EGL10.EGL_RGB_BUFFER, EGL10.EGL_LEVEL, 0,
				EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
				EGL10.EGL_NONE };

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfig = new int[1];
		egl.eglChooseConfig(display, configAttribs, configs, configs.length,
				numConfig);

		// When no EGL config matches, no context can be made and 4096 is assumed as the limit.
		if (numConfig[0] == 0) {// TROUBLE! No config found.
			MaxTextureSize[0] = 4096;
		} else {
			EGLConfig config = configs[0];

			int[] attrs = { EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT, 64,
					EGL10.EGL_NONE };
			EGLSurface surf = egl.eglCreatePbufferSurface(display, config,
					attrs);

			final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
			int contextAttrs[] = { EGL_CONTEXT_CLIENT_VERSION, 1,
					EGL10.EGL_NONE };

			EGLContext ctx = egl.eglCreateContext(display, config,
					EGL10.EGL_NO_CONTEXT, contextAttrs);

			egl.eglMakeCurrent(display, surf, surf, ctx);
			// The value lands in MaxTextureSize[0]; if the query leaves it at 0, the check below
			// falls back to 2048.
			GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, MaxTextureSize, 0);
			egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

			egl.eglDestroySurface(display, surf);
			egl.eglDestroyContext(display, ctx);
		}

		egl.eglTerminate(display);

		int maxTexSize = MaxTextureSize[0] > 0 ? MaxTextureSize[0] : 2048;
		// A reported limit above 5000 is reduced to 2048 when the image is wider than 5000. For
		// example, a limit of 8192 and a 6000x4000 image become a limit of 2048, and the loop
		// below then halves to 3000x2000 and 1500x1000, giving a sample size of 4.
		if (maxTexSize > 5000) {
			if (options.outWidth > 5000)
				maxTexSize = 2048;
		}

		// Each pass doubles the sample size and halves both bounds until they fit; a 6000x4000
		// image against a 4096 limit stops after one pass at 3000x2000 with a sample size of 2.
		while ((options.outHeight > maxTexSize || options.outWidth > maxTexSize)) {

			inSampleSize *= 2;

			options.outHeight /= 2;
			options.outWidth /= 2;

		}

		// sampleSize[0] is set before every attempt, so the caller always sees the last sample
		// size tried, even when decoding gave up.
		while (true) {
			try {
				sampleSize[0] = inSampleSize;

				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(filePath, o2);

				o2.inSampleSize = inSampleSize;
				o2.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeFile(filePath, o2);
				break;
			} catch (OutOfMemoryError o) {
				// Out of memory doubles the sample size and retries; once it would pass 16 the
				// loop stops, returning null with sampleSize[0] left at the last value tried.
				inSampleSize *= 2;
				if (inSampleSize > 16)
					break;
			}
		}

		return bitmap;
	}

	/**
	 * The buffer is sized from file.length() up front; on any exception the error is printed and
	 * the buffer is returned anyway, still holding zeros where nothing was read.
	 */
	public static byte[] readFileFully(File file) {
		byte[] buffer = new byte[(int)file.length()];
		try {
			InputStream ios = new FileInputStream(file);

			ios.read(buffer);
			ios.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return buffer;
	}

	/**
	 * Returns null for an empty stream, a failed open or a failed read. Closing the buffered wrapper
	 * also closes the caller's stream.
	 */
	public static byte[] readStreamBytes(InputStream stream) {
		byte[] result = null;
		BufferedInputStream bis = null;
		try {
			// create buffer byte array output stream
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			// wrap buffer inside bufferedstream
			bis = new BufferedInputStream(stream);

			// size byte buffer
			int count;
            byte[] data = new byte[4096];

			// read bis to data
			try {
				// read returns -1 only at end of stream, and a read of zero bytes writes nothing.
				while ((count = bis.read(data)) >= 0) {
					buffer.write(data, 0, count);
				}
				if (buffer.size() > 0) {
					result = buffer.toByteArray();
				}
			} catch (Exception e) {
				// a failed read returns null
				result = null;
			}
		} catch (Exception e) {
		} finally{
			if(bis != null){
				try{bis.close();}catch(Exception ex){}
			}
		}
		return result;
	}

	@Deprecated
	public static byte[] readFileBytes(File file) {
		// The output buffer is presized to the file length, so a file of known size grows no
		// further while it is copied; an IOException returns null.
		int BUFFER_SIZE = 16384;
		try {
			FileInputStream bin = new FileInputStream(file);
			BufferedInputStream input = new BufferedInputStream(bin, BUFFER_SIZE);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream(
					(int) file.length());

			byte[] temp = new byte[BUFFER_SIZE];
			int read;
			while ((read = input.read(temp)) >= 0) {
				buffer.write(temp, 0, read);
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * An IOException is printed, and whatever lines were read before it are still returned, so the
	 * list can be partial or empty but is never null.
	 */
	public static List<String> readLines(File file) {
		List<String> lines = new ArrayList<String>();
		String line = null;
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	/**
	 * Writes each source file as one entry of a new zip at zipPath, replacing any earlier content;
	 * any exception is printed and not rethrown.
	 */
	private static void zipFiles(String[] sources, File zipPath) {
		int BUFFER = 1024;
		try {
			BufferedInputStream origin = null;
			FileOutputStream dest = new FileOutputStream(zipPath);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

			for (int i = 0; i < sources.length; i++) {
				Log.v("Compress", "Adding: " + sources[i]);
				FileInputStream fi = new FileInputStream(sources[i]);
				origin = new BufferedInputStream(fi, BUFFER);

				// The entry name is only the text after the last slash, so the archive is flat;
				// two sources with the same file name give a duplicate entry, which
				// ZipOutputStream rejects with an exception caught below.
				ZipEntry entry = new ZipEntry(
						sources[i].substring(sources[i].lastIndexOf("/") + 1));
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only entries that match the storage type and are uploads are counted, so copy or other
	 * operations queued for the same storage are left out; a missing or empty queue gives 0.
	 */
	public static int countPendingUploads(Activity activity, CLOUD_STORAGE_TYPE type) {
		int count = 0;
		List<QueueItem> uploadQueue = loadUploadQueue(activity);
		if (uploadQueue == null || uploadQueue.size() == 0)
			return count;
		for (QueueItem queueItem : uploadQueue) {
			if (queueItem.getCloud_storage_type() == type
					&& queueItem.getOp_type() == OPERATION_TYPE.OP_UPLOAD)
				count++;
		}
		return count;
	}

	/**
	 * Removes queue entries for a file (exact path, op and storage type) or for everything under a
	 * directory. Synchronized with enqueueUpload: OneDrive uploads change the queue from a worker
	 * thread while the other services' tasks change it on the main thread.
	 */
	public static synchronized void removeQueueItem(Activity activity,
			QueueItem queueItem) {
		List<QueueItem> uploadQueue = loadUploadQueue(activity);
		if (uploadQueue == null)
			return;
		File fileObject = new File(queueItem.getFilePath());
		// When the path no longer exists on disk, nothing is removed, but the unchanged queue is
		// still written back below.
		if (fileObject.exists()) {
			if (fileObject.isFile()) {
				Iterator<QueueItem> itr = uploadQueue.iterator();
				while (itr.hasNext()) {
					QueueItem currentItem = itr.next();
					if (currentItem.getFilePath().equals(
							queueItem.getFilePath())
							&& currentItem.getOp_type() == queueItem
									.getOp_type()
							&& currentItem.getCloud_storage_type() == queueItem
									.getCloud_storage_type()) {
						Log.d("DyveCountingApp", "Delete item from queue: "
								+ currentItem.getFilePath());
						itr.remove();
					}

				}
			} else if (fileObject.isDirectory()) {
				Iterator<QueueItem> itr = uploadQueue.iterator();
				while (itr.hasNext()) {
					QueueItem currentItem = itr.next();
					// A directory removes every item whose path lies under the directory's absolute
					// path, whatever its op or storage type.
					if (currentItem.getFilePath().startsWith(
							fileObject.getAbsolutePath() + File.separator))
						itr.remove();
				}
			}

		}
		// updating db
		Preferences.putString(activity, "cloud-queue-list",
				new Gson().toJson(uploadQueue));

	}

	public static void renameQueueItem(Activity activity,
			QueueItem queueItem, String newPath) {
		List<QueueItem> uploadQueue = loadUploadQueue(activity);
		if (uploadQueue == null)
			return;
		File fileObject = new File(queueItem.getFilePath());
		// An existing file renames only the queue items with exactly its path and the same storage
		// type, whatever their operation.
		if (fileObject.exists() && fileObject.isFile()) {

			for (QueueItem currentItem : uploadQueue) {
				if (currentItem.getFilePath().equals(queueItem.getFilePath())
						&& currentItem.getCloud_storage_type() == queueItem
								.getCloud_storage_type()) {
					String extension = FileNames
							.getExtension(currentItem.getFilePath());
					// newPath is a bare name here, without extension or folder; the old extension
					// and parent folder are added back, so /a/b/img.jpg renamed to "photo" becomes
					// /a/b/photo.jpg.
					String newName = newPath;
					if (!extension.isEmpty())
						newName += "." + extension;
					String parentFolder = new File(currentItem.getFilePath())
							.getParent();
					String newFilePath = new File(parentFolder, newName)
							.getAbsolutePath();

					currentItem.setFilePath(newFilePath);

				}

			}
			// updating db
			Preferences.putString(activity, "cloud-queue-list",
					new Gson().toJson(uploadQueue));
		} else {
			// For a missing path or a directory, the old path is replaced textually in every item
			// of the same storage type under it. For example, /a/dir/f.jpg becomes /a/new/f.jpg.
			String oldPath = queueItem.getFilePath();
			for (QueueItem currentItem : uploadQueue) {
				if (currentItem.getCloud_storage_type() == queueItem
						.getCloud_storage_type()
						&& currentItem.getFilePath().startsWith(oldPath + File.separator)) {
					// String.replace changes every occurrence of oldPath in the item's path, not
					// only the leading one.
					currentItem.setFilePath(currentItem.getFilePath()
							.replace(oldPath, newPath));

				}

			}
			// updating db
			Preferences.putString(activity, "cloud-queue-list",
					new Gson().toJson(uploadQueue));
		}

	}

	public static void moveQueueItem(Activity activity,
			QueueItem queueItem, String newPath) {
		List<QueueItem> uploadQueue = loadUploadQueue(activity);
		if (uploadQueue == null)
			return;
		File fileObject = new File(queueItem.getFilePath());
		if (fileObject.exists()) {
			if (fileObject.isFile()) {
				// For a single file, newPath is the destination folder; each item with the same
				// path and storage type keeps its file name, so /a/x.jpg moved to /b becomes
				// /b/x.jpg.
				for (QueueItem currentItem : uploadQueue) {
					if (currentItem.getFilePath().equals(
							queueItem.getFilePath())
							&& currentItem.getCloud_storage_type() == queueItem
									.getCloud_storage_type()) {

						String cloudRoot = newPath;
						String newFilePath = new File(cloudRoot,
								new File(queueItem.getFilePath()).getName())
								.getAbsolutePath();

						currentItem.setFilePath(newFilePath);

					}

				}
			} else if (fileObject.isDirectory()) {
				// Each child of a directory is moved by a recursive call that loads and stores the
				// queue itself, so this call's copy is stale and not written back. A child keeps
				// its name under newPath/<directory name>.
				File[] children = fileObject.listFiles();
				for (File file : children) {
					QueueItem newItem = new QueueItem(file.getAbsolutePath(),
							OPERATION_TYPE.OP_COPY_TO,
							queueItem.getCloud_storage_type());
					AppUtils.moveQueueItem(activity, newItem,
							new File(newPath, fileObject.getName()).getAbsolutePath());

				}
				return;

			}

		}

		// updating db
		Preferences.putString(activity, "cloud-queue-list",
				new Gson().toJson(uploadQueue));

	}

	public static void retargetQueueItem(Activity activity,
			QueueItem queueItem, String newPath) {
		// Only delegates to moveQueueItem, so both names follow the same path and storage-type
		// matching rules.
		AppUtils.moveQueueItem(activity, queueItem, newPath);
	}

	/**
	 * Adds the item unless an entry with the same path, operation and storage type is already
	 * stored, so enqueuing twice leaves one entry; it holds the class lock with removeQueueItem so
	 * the two don't overwrite each other's changes.
	 */
	public static synchronized void enqueueUpload(Activity activity, QueueItem queueItem) {
		String filenames = Preferences.getString(activity,
				"cloud-queue-list", "");

		String newItem = new Gson().toJson(queueItem);

		JSONArray queueArray = new JSONArray();
		boolean exist = false;
		try {
			if (filenames.length() != 0) {
				queueArray = new JSONArray(filenames);
			}
			for (int i = 0; i < queueArray.length(); i++) {
				JSONObject eachObject = (JSONObject) queueArray.get(i);
				// The stored entries are compared through the JSON keys that Gson writes for
				// QueueItem's fields, with the enums compared by their toString() text, so
				// renaming those fields breaks duplicate detection.
				if (eachObject.getString("filePath").equals(
						queueItem.getFilePath())
						&& eachObject.getString("op_type").equals(
								queueItem.getOp_type().toString())
						&& eachObject.getString("cloud_storage_type").equals(
								queueItem.getCloud_storage_type().toString())) {
					exist = true;
					break;
				}

			}
			if (!exist)
				queueArray.put(new JSONObject(newItem));
		} catch (JSONException e) {
			// If the stored text fails to parse, queueArray is still the empty array made above
			// and the new item isn't added, so the write below replaces the stored queue with an
			// empty list.
			Log.e("DyveCountingApp", e.getMessage());
			e.printStackTrace();
		}

		// updating db
		Preferences.putString(activity, "cloud-queue-list",
				queueArray.toString());
	}

	public static List<QueueItem> loadUploadQueue(Activity activity) {
		Type type = new TypeToken<List<QueueItem>>() {
		}.getType();
		String filenames = Preferences.getString(activity,
				"cloud-queue-list", "");

		// Gson returns null for the empty default string, which is why every caller checks for a
		// null queue.
		List<QueueItem> queue = new Gson().fromJson(
				filenames, type);
		return queue;
	}

	/**
	 * Sorting tags in place reorders the activity's own list by tag number, and the same ascending
	 * order then fixes the order of items in the exported results.
	 */
	public static void exportResultsToFile(MainActivity activity,
			File resultsFile) {
		try {
			deleteOldResults(activity);
			ArrayList<Tag> tags = activity.tags;
			Collections.sort(tags, new Comparator<Tag>() {
				@Override
				public int compare(Tag lhs, Tag rhs) {
					return lhs.number - rhs.number;
				}
			});
			CountingResults results = buildResultData(
					activity, tags);
			String resultsString = new Gson().toJson(
					results);
			if (resultsString == "")
				return;

			String imagePath = activity.imageFile.getAbsolutePath();

			String imageName = activity.imageFile.getName();
			if (imageName.contains(".")) {
				imageName = imageName.substring(0,
						imageName.lastIndexOf('.'));
			}

			// Reading the index also advances the per-day counter stored in Preferences, so every
			// call uses up one number.
			int nextSaveIndex = nextSaveIndex(activity);

			String index = String.format("%04d", nextSaveIndex);

			String encryptedResults = CountingManager.encryptText(resultsString);

			// Save results to file
            File absoluteFilePath;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                absoluteFilePath = new File(Environment.getExternalStorageDirectory() + "/Documents", "/SavedForEdit/");
            } else {
                absoluteFilePath = new File(Environment.getExternalStorageDirectory() + "/Documents", "/SavedForEdit/");
            }

			if (!absoluteFilePath.exists()) { // If folder doesn't exist, create
												// it
				absoluteFilePath.mkdirs();
			}
			String absoluteFileName = activity.getString(R.string.app_ws_identity)
					+ "_Data_" + imageName + "_i" + index
					+ ".cnt";

			String[] imageZipFile = new String[] {
					imagePath, };

			// The temporary "data" file holding the encrypted results is made under
			// /Documents/SavedForEdit on external storage, zipped next to the image, then deleted,
			// so only the zip at resultsFile remains.
			File dataFile = new File(absoluteFilePath, "data");
			if (dataFile.exists())
				dataFile.delete();
			FileOutputStream fos = new FileOutputStream(dataFile);
			fos.write(encryptedResults.getBytes());
			fos.flush();
			fos.close();

			imageZipFile = new String[] { imageZipFile[0],
					dataFile.getAbsolutePath() };
			if (resultsFile.exists())
				resultsFile.delete();
			zipFiles(imageZipFile, resultsFile);
			if (dataFile.exists())
				dataFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the results and saves them through saveResultsToDocuments; it returns null when an
	 * exception occurs before the save, and otherwise whatever file that method returns.
	 */
	public static File exportResults(MainActivity theActivity) {
		File file = null;
		try {
			deleteOldResults(theActivity);
			ArrayList<Tag> tags = theActivity.tags;
			Collections.sort(tags, new Comparator<Tag>() {
				@Override
				public int compare(Tag lhs, Tag rhs) {
					return lhs.number - rhs.number;
				}
			});
			CountingResults results = buildResultData(
					theActivity, tags);
			String resultsString = new Gson().toJson(
					results);
			if (resultsString == "")
				return null;

			file = saveResultsToDocuments(theActivity, resultsString);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * Like exportResults, but the archive name comes from outputFileName through buildResultPath,
	 * with an empty name giving a timestamped default.
	 */
	public static File exportResultsForEdit(MainActivity theActivity,
			String outputFileName) {
		File file = null;
		try {
			deleteOldResults(theActivity);
			ArrayList<Tag> tags = theActivity.tags;
			Collections.sort(tags, new Comparator<Tag>() {
				@Override
				public int compare(Tag lhs, Tag rhs) {
					return lhs.number - rhs.number;
				}
			});
			CountingResults results = buildResultData(
					theActivity, tags);
			String resultsString = new Gson().toJson(
					results);
			if (resultsString == "")
				return null;
			file = saveResultsArchive(theActivity, resultsString,
					outputFileName);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * The zip holds two entries, the original image and "data" with the encrypted results, and is
	 * written to the path built by buildResultPath in the SavedForEdit folder.
	 */
	private static File saveResultsArchive(MainActivity activity,
			String results, String zipFileName) {
		File file = null;
		try {
			String output = buildResultPath(activity, zipFileName);

			String imagePath = activity.imageFile.getAbsolutePath();

			String encryptedResults = CountingManager.encryptText(results);

			File absoluteFilePath;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				absoluteFilePath = new File(
						activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
						"/SavedForEdit/");
			} else {
				absoluteFilePath = new File(Environment.getExternalStorageDirectory() + "/Documents", "/SavedForEdit/");
			}

			if (!absoluteFilePath.exists()) { // If folder doesn't exist,
												// create it
				absoluteFilePath.mkdirs();
			}

			// Save results to file

			String[] imageZipFile = new String[] {
					imagePath, };

			File dataFile = new File(absoluteFilePath, "data");
			if (dataFile.exists())
				dataFile.delete();
			FileOutputStream fos = new FileOutputStream(dataFile);
			fos.write(encryptedResults.getBytes());
			fos.flush();
			fos.close();

			imageZipFile = new String[] { imageZipFile[0],
					dataFile.getAbsolutePath() };

			// If buildResultPath failed and returned null, this constructor throws, the catch
			// prints it, and the method returns null.
			file = new File(output);

			if (file.exists())
				file.delete();

			zipFiles(imageZipFile, file);

			if (dataFile.exists())
				dataFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * On KitKat and later the folder is the app's own external Documents directory, otherwise the
	 * shared /Documents folder; a missing or empty folder returns at once.
	 */
	private static void deleteOldResults(MainActivity activity) {
		try {
			File absoluteFilePath;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				absoluteFilePath = new File(
						activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
						"/SavedForEdit/");
			} else {
				absoluteFilePath = new File(
						Environment.getExternalStorageDirectory()
								+ "/Documents", "/SavedForEdit/");
			}
			File[] files = absoluteFilePath.listFiles();
			if (files == null || files.length == 0)
				return;
			File[] dataFiles = absoluteFilePath.listFiles();
			for (File file : dataFiles) {

				// Only .cnt files directly in the folder are deleted; the temporary "data" file
				// and any subfolders are left in place.
				if (file.getName().endsWith(".cnt")) {
					file.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static File saveResultsToDocuments(MainActivity activity,
			String results) {
		File file = null;
		try {

			String imagePath = activity.imageFile.getAbsolutePath();

			String imageName = activity.imageFile.getName();
			if (imageName.contains(".")) {
				imageName = imageName.substring(0,
						imageName.lastIndexOf('.'));
			}

			int nextSaveIndex = nextSaveIndex(activity);

			String index = String.format("%04d", nextSaveIndex);

			String encryptedResults = CountingManager.encryptText(results);

			// Save results to file
			File absoluteFilePath;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				absoluteFilePath = new File(
						activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
						"/SavedForEdit/");
			} else {
				absoluteFilePath = new File(Environment.getExternalStorageDirectory() + "/Documents", "/SavedForEdit/");
			}

			if (!absoluteFilePath.exists()) { // If folder doesn't exist,
												// create it
				absoluteFilePath.mkdirs();
			}
			// The archive is named from the app identity string, the image name without its last
			// extension, and a four-digit daily index, so image scan.jpg with index 7 gives
			// <identity>_Data_scan_i0007.cnt.
			String absoluteFileName = activity.getString(R.string.app_ws_identity)
					+ "_Data_" + imageName + "_i" + index
					+ ".cnt";

			String[] imageZipFile = new String[] {
					imagePath, };

			File dataFile = new File(absoluteFilePath, "data");
			if (dataFile.exists())
				dataFile.delete();
			FileOutputStream fos = new FileOutputStream(dataFile);
			fos.write(encryptedResults.getBytes());
			fos.flush();
			fos.close();

			imageZipFile = new String[] { imageZipFile[0],
					dataFile.getAbsolutePath() };

			file = new File(absoluteFilePath, absoluteFileName);

			if (file.exists())
				file.delete();

			zipFiles(imageZipFile, file);

			if (dataFile.exists())
				dataFile.delete();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	private static String buildResultPath(MainActivity activity,
			String outputFileName) {
		File absoluteFilePath;
		String absoluteFileName;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				absoluteFilePath = new File(
						activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
						"/SavedForEdit/");
			} else {
				absoluteFilePath = new File(Environment.getExternalStorageDirectory()
						+ "/Documents", "/SavedForEdit/");
			}

			// A given name only gets ".cnt" appended, so "report" becomes report.cnt; an empty
			// name uses a timestamp down to the second. A null name throws inside the try and
			// makes the method return null.
			if (!outputFileName.equals("")) {
				absoluteFileName = outputFileName + ".cnt";
			} else {
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				absoluteFileName = "counting-results-" + timeStamp + ".cnt";
			}
			return absoluteFilePath + "/" + absoluteFileName;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns a save counter that restarts at 1 each new day, storing both the count and the date
	 * in Preferences; both default to today, so the very first call returns 1.
	 */
	private static int nextSaveIndex(MainActivity activity)
			throws ParseException {
		DateFormat.getDateFormat(activity);
		int lastIndex = Preferences.getInt(activity,
				"last_saved_index", 0);
		String lastDate = Preferences.getString(activity,
				"last_saved_date", new SimpleDateFormat(
						"MMM d, yyyy", Locale.US).format(new Date()));
		// Both dates go through the same "MMM d, yyyy" US-locale text before parsing, so they
		// compare equal on the same calendar day whatever the time; a stored value that can't be
		// parsed throws ParseException to the caller.
		Date savedDate = new SimpleDateFormat(
				"MMM d, yyyy", Locale.US)
				.parse(lastDate);
		String currentDate = new SimpleDateFormat(
				"MMM d, yyyy", Locale.US).format(new Date());
		Date todayDate = new SimpleDateFormat(
				"MMM d, yyyy", Locale.US)
				.parse(currentDate);
		// For example, a stored index of 3 from today gives 4, while a stored index of 3 from an
		// earlier day gives 1.
		if (!savedDate.equals(todayDate)) {
			// new day

			// reset
			lastIndex = 0;
		}
		lastIndex++;
		Preferences.putString(activity, "last_saved_date", currentDate);
		Preferences.putInt(activity, "last_saved_index", lastIndex);
		return lastIndex;
	}

	/**
	 * Codes 0 to 3 map to A, S, M and L; any other value, including negatives, gives "-".
	 */
	public static String sizeCodeToLabel(int tagSize) {

		switch (tagSize) {
		case 0:
			return "A";

		case 1:
			return "S";
		case 2:
			return "M";
		case 3:
			return "L";

		default:
			return "-";
		}
	}

	public static String getConfigVersion(Activity activity) {

		// Name of the configuration file to read
		String configFile = Preferences.getString(activity,
				"__CONFIGURATION_FILE__",
				activity.getString(R.string.config_filename));

		String path = null;

		// The config is read from the unregistered folder unless the preference says otherwise, in
		// which case the folder under the registered path is chosen by the session user's email.
		if (Preferences.getBoolean(activity, "__IS_FROM_SYSTEM__", true)) {
			path = activity.getApplicationInfo().dataDir
					+ ContentFileStore.unregisteredPath;

		} else {
			path = activity.getApplicationInfo().dataDir
					+ ContentFileStore.registeredPath
					+ UserSession.getInstance().email;
		}
		path += "/" + configFile;

		String version;
		try {
			BufferedInputStream stream = new BufferedInputStream(
					new FileInputStream(new File(path)), 65536);

			// The file is parsed with the google-http-client Gson JSON factory into
			// CountingConfig, and parseAndClose closes the stream.
			CountingConfig configObj = new com.google.api.client.json.gson.GsonFactory()
					.createJsonParser(stream).parseAndClose(CountingConfig.class);

			version = configObj.version;

		} catch (IOException e) {
			e.printStackTrace();
			version = null;
		}
		// A missing file, an IOException or a config without a version all give "0", so callers
		// always get a non-null string.
		return version == null ? "0" : version;
	}

	/**
	 * Reads the thumbnail text from a config file, decodes it to a bitmap and saves it as a PNG
	 * beside that file; returns the PNG path, or null when the config has no thumbnail or an
	 * IOException occurs.
	 */
	public static String extractThumbnailToPng(String path) {

		try {
			BufferedInputStream stream = new BufferedInputStream(
					new FileInputStream(new File(path)), 65536);

			CountingConfig configObj = new com.google.api.client.json.gson.GsonFactory()
					.createJsonParser(stream).parseAndClose(CountingConfig.class);

			String thumbnail = configObj.thumbnail;
			if (thumbnail != null) {
				// Before Base64 decoding with default flags, every "?" in the text becomes "/" and
				// every "!" becomes a newline.
				thumbnail = thumbnail.replaceAll("\\?", "\\/");
				thumbnail = thumbnail.replaceAll("!", "\n");
				byte[] byteArray = Base64.decode(thumbnail, 0);
				Bitmap bmp = BitmapFactory.decodeByteArray(byteArray, 0,
						byteArray.length);
				// The new path swaps the text after the last dot for ".png", so /x/cfg.json
				// becomes /x/cfg.png, overwriting any file already there.
				String pngPath = path
						.substring(0, path.lastIndexOf('.')) + ".png";
				File pngFile = new File(pngPath);
				FileOutputStream out = new FileOutputStream(pngFile);
				bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
				out.flush();
				out.close();

				return pngPath;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;

	}

	public static String uniqueFilePath(String originalFilePath) {
		String extension = FileNames.getExtension(originalFilePath);
		File originalFile = new File(originalFilePath);
		// A path that does not name an existing regular file, whether missing or a directory, is
		// returned unchanged.
		if (!(originalFile.exists() && !originalFile.isDirectory())) {
			if(originalFile.exists())
				return originalFilePath;
			else
				return originalFilePath;
		}

		int counter = 0;
		String newFilePath = originalFilePath;
		File newFile = originalFile;

		// Counters are tried from 1 upward until a free name is found, so if a.jpg and a(1).jpg
		// both exist, a(2).jpg is returned; the file itself is not created.
		while (newFile.exists()) {
			counter++;
			newFilePath = FileNames.getPathWithoutExtension(originalFilePath)
					+ "(" + counter + ").";
			newFilePath += extension;

			newFile = new File(newFilePath);
		}
		return newFilePath;
	}

	/**
	 * Writes a JPEG at quality 80 into the public Pictures folder, replacing a file of the same
	 * name.
	 */
	public static String saveBitmapToPictures(Bitmap bmp, String fileName) {
		File targetDir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(targetDir, fileName);

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The path is returned even when writing failed, so it doesn't prove that the file exists.
		return file.getAbsolutePath();
	}

	/**
	 * Lookup table indexed by a 4-bit value to give one lowercase hex digit.
	 */
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	/**
	 * Returns the MD5 digest of the string as lowercase hex, or an empty
	 * string when MD5 is not available.
	 */
	public static String md5Hex(String source) {

		byte[] bytes;
		try {
			// getBytes uses the platform default charset, so the digest depends on that encoding
			// for non-ASCII text.
			bytes = MessageDigest.getInstance("MD5").digest(
					source.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xf0 before the unsigned shift keeps sign extension out of negative
			// bytes, so the byte 0xc3 gives "c3"; the 16-byte digest always becomes 32 characters.
			sb.append(HEX_CHARS[(b & 0xf0) >>> 4]);
			sb.append(HEX_CHARS[b & 0x0f]);
		}

		return sb.toString();
	}

	/**
	 * Three pipe-separated fields: the app identity resource, a fixed version string and the
	 * platform name.
	 */
	public static String getAppIdentity(Activity activity) {
		return activity.getString(R.string.app_ws_identity) + "|"
				+ "1.0.236" + "|" + "Android";
	}

	/**
	 * 
	 * @return returns string that represent the device model, Android ID and os
	 */
	public static String getDeviceInfo(Activity activity) {

		String deviceId = Settings.Secure.getString(
				activity.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// The result is model|ANDROID_ID|Android <release>|model, with the model placed both first
		// and last.
		return getDeviceModel() + "|" + deviceId + "|" + "Android"
				+ " " + Build.VERSION.RELEASE.replaceAll("", "") + "|"
				+ getDeviceModel();
	}

	/**
	 * Pipes are stripped from the model so it can't add fields to the pipe-separated strings it is
	 * placed in; a null or empty model gives UNKNOWN_DEVICE.
	 */
	public static String getDeviceModel() {
		String deviceName = Build.MODEL;
		if (deviceName == null || deviceName.isEmpty())
			return "UNKNOWN_DEVICE";
		else
			return deviceName.replace("|", "");
	}

	/**
	 * The pattern is fixed, so it doesn't follow the device's date format settings.
	 */
	public static String getDateFormatPattern(Context context) {
		DateFormat.getDateFormat(context);
        return "MMM d, yyyy";
	}

	public static String formatDate(Context context, Long startDate) {
		String pattern = null;
		Date date = null;
		String stringDate = null;
		try {
			// startDate is in Unix seconds, so it is scaled to milliseconds; the text uses the
			// default locale and time zone.
			date = new Date(startDate * 1000);
			DateFormat.getDateFormat(context);
			pattern = "MMM d, yyyy";
			SimpleDateFormat sdf = null;
            sdf = new SimpleDateFormat("MMM d, yyyy");
            stringDate = sdf.format(date);
		} catch (Exception e) {
			e.printStackTrace();
            stringDate = new SimpleDateFormat(pattern)
					.format(date);
		}
		return stringDate;
	}

	/**
	 * Formatting and parsing back drops the time of day, so the result is local midnight of that
	 * day; any failure returns null.
	 */
	public static Date parseFormattedDate(Context context, Long startDate) {
		Date date = null;
		String stringDate = null;
		try {
			DateFormat.getDateFormat(context);
			stringDate = formatDate(context, startDate);
			date = new SimpleDateFormat("MMM d, yyyy",
					Locale.getDefault()).parse(stringDate);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return date;
	}

	/**
	 * Returns today at local midnight by formatting the current time without a time of day and
	 * parsing it back; a parse failure returns null.
	 */
	public static Date getTodayDate(Context context) {
		DateFormat.getDateFormat(context);
		String stringDate = new SimpleDateFormat("MMM d, yyyy")
				.format(new Date());
		Date date = null;
		try {
			date = new SimpleDateFormat("MMM d, yyyy",
					Locale.getDefault()).parse(stringDate);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * The dialog is indeterminate and can't be cancelled by the user, so it stays up until
	 * dismissProgress runs. A second call replaces the stored reference, leaving only the newest
	 * dialog reachable by dismissProgress.
	 */
	public static void showProgress(Context context, CharSequence title,
			CharSequence msg) {
		progressDialog = ProgressDialog.show(context, title, msg, true, false);
		progressDialog.show();
	}

	/**
	 * Clearing the field only after a dismiss means that a dialog which is no longer showing stays
	 * referenced until the next showProgress.
	 */
	public static void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	/**
	 * Add number of days
	 * 
	 */
	public static Date addDays(Date date, int days) {
		// Negative days move backward, and Calendar carries across month and year ends, so the
		// 30th of a 31-day month plus 3 gives the 2nd of the next month.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	public static void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) view.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		// The view's window token is needed to hide the soft keyboard, so the view should be
		// attached to a window.
		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Falls back to the device model when no folder name has been stored.
	 */
	public static String getDropboxDeviceFolder(Activity activity) {
		String dropboxDeviceFolder = Preferences
				.getString(activity,
						"__PREFS_DROPBOX_DEVICE_FOLDER_NAME__",
						"");
		if (dropboxDeviceFolder.isEmpty())
			return getDeviceModel();
		else
			return dropboxDeviceFolder;
	}

	/**
	 * Returns an empty string when no cloud root has been stored.
	 */
	public static String getCloudRoot(Activity activity) {
		String cloudRoot = Preferences
				.getString(activity, "__PREFS_CLOUD_ROOT__", "");
		return cloudRoot;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Connecting counts as available, so a true result doesn't promise that a request will
		// succeed.
		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Only the type of the active network is checked, not whether it is connected yet.
		return activeNetwork != null
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isMobileConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		// Same type-only check as isWifiConnected, for mobile data.
		return activeNetwork != null
				&& activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/**
	 * value is in Unix seconds; only a strictly later current second counts as expired, so a value
	 * equal to now is not expired.
	 */
	public static Boolean isExpired(Long value) {

		Boolean isExpired = Long
				.valueOf(System.currentTimeMillis() / 1000L)
				.longValue() > value.longValue();

		return isExpired;

	}

	/**
	 * Copies the image name, rotation and minimum visible cluster from the activity, then keeps
	 * only visible tags, in the order they are given, as result items scaled by the image size.
	 */
	private static CountingResults buildResultData(
			MainActivity activity, List<Tag> tags) {
		CountingResults objResults = new CountingResults();
		objResults.ImgName = activity.imageFile.getName();
		objResults.ImgRotationAngle = activity.rotationAngle;
		objResults.DisplayedMinClusterIndex = activity.minVisibleCluster;
		// The radius is taken from the first tag only and scaled by the image height, truncated to
		// an int, so 0.05 on an image 2000 pixels high gives 100; with no tags the Radius field is
		// left at whatever CountingResults sets by default.
		if (tags.size() > 0)
			objResults.Radius = (int) (tags.get(0).radius * activity.imageHeight);
		List<CountingResultItem> objItems = new ArrayList<CountingResultItem>(
				tags.size());
		for (Tag tag : tags) {
			if (tag.visible == true)
				objItems.add(new CountingResultItem(
						tag, activity.imageWidth, activity.imageHeight));
		}
		objResults.Items = objItems;
		return objResults;
	}
}
