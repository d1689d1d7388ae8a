/*
 * Small app-wide helpers. They cache the app version in static fields after setAppVersion reads
 * it, answer whether streaming and local playback may use the built-in player, build an intent
 * that streams HLS in another app, and copy a stream to a file.
 */
package biz.mitetra.cartoon.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * Volatile, so a value set on one thread is seen by readers on other threads. Before
	 * setAppVersion runs, getAppVersion(true) gives 1.0 (0).
	 */
	private static volatile String versionName = "1.0";
	private static volatile int versionCode = 0;

	private CommonUtils() {
	}

	/** Reads the version from the package manager; until then getAppVersion gives a default. */
	public static void setAppVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A null version name leaves the previous value in place; the version code is always
			// taken.
			if (info.versionName != null) {
				versionName = info.versionName;
			}
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure both fields keep their earlier values.
			Logger.e(TAG, "setAppVersion: " + e);
		}
	}

	/** The version name, with the version code in brackets when withBuild is true. */
	public static String getAppVersion(boolean withBuild) {
		return withBuild ? versionName + " (" + versionCode + ")" : versionName;
	}

	/** The built-in VideoView plays HLS (.m3u8) from Android 4.0 on. */
	public static boolean isStreamingAlowed() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/** Local files always play in the built-in player. */
	public static boolean isVideoPlayAlowed() {
		return true;
	}

	/** A view intent for an external player of an HLS stream; never null. */
	public static Intent launchExternalStreaming(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The HLS playlist MIME type lets the system offer apps that declare this type.
		intent.setDataAndType(uri, "application/x-mpegURL");
		return intent;
	}

	/** Copies in to dest, creating its folder; a partial file is removed on failure. */
	public static void writeInputStream(InputStream in, File dest) throws IOException {
		// The result of folder creation is not checked; a failure shows up as the FileOutputStream
		// error below.
		File parent = dest.getParentFile();
		if (parent != null) {
			parent.mkdirs();
		}
		// Only out is closed here; the caller still owns in and must close it.
		try (OutputStream out = new FileOutputStream(dest)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		} catch (IOException e) {
			// Removes what was written so far, then rethrows so the caller sees the original
			// error.
			dest.delete();
			throw e;
		}
	}
}
