/*
 * Decodes image files into bitmaps using one set of decode options kept by a lazily created
 * singleton. init sets the density, but the constructor reads it only once. So a call to init
 * after the first getInstanse has no effect. Decoding uses RGB_565 and a reusable 32 KB temporary
 * buffer.
 */
package biz.mitetra.cartoon.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoader {
	private static int densityDPI = -1;

	private BitmapFactory.Options bfOptions;
	
	private BitmapLoader() {
		if (bfOptions == null) {
			bfOptions = new BitmapFactory.Options();
			
			// If init was never called, the density is still -1 and scaling is turned off.
			// Otherwise the value becomes the source density; for example, init(240) sets
			// inDensity to 240.
			if(densityDPI > -1){
				bfOptions.inDensity = densityDPI;
			} else {
				bfOptions.inScaled = false;
			}
			bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;
			bfOptions.inDither = false;
			bfOptions.inPurgeable = true;
			bfOptions.inInputShareable = true;
			bfOptions.inTempStorage = new byte[32 * 1024];
		}
		
	}
	
	private static BitmapLoader instanse;

	public static BitmapLoader getInstanse() {
		if (instanse == null) {
			instanse = new BitmapLoader();
		}
		return instanse;
	}

	public static void init(int density) {
		densityDPI = density;
	}
	
	public Bitmap process(final File file) {
		// A missing or unreadable file returns null before any stream is opened.
		if (!file.exists() || !file.canRead()) {
			return null;
		}
		
		Bitmap bitmap = null;
		
		FileInputStream fs = null;
		
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		if (fs != null) {
			try {
				// The stream is closed in finally whether decoding succeeds or throws. If an
				// IOException occurs, bitmap stays null.
				bitmap = BitmapFactory.decodeFileDescriptor(fs.getFD(), null, bfOptions);
			} catch (IOException e) {
				Log.w("", "BitmapLoader error", e);
			} finally {
				if (fs != null) {
					try {
						fs.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return bitmap;
	}

}
