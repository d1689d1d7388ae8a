/*
 * Keeps one shared storage helper that, once init has run with a Context, knows where videos and
 * images are stored, holds the loaded fonts, and puts images into views from disk or through a
 * download. init uses external storage when it is mounted and internal files otherwise. It creates
 * the video, images and ads-apps image folders and loads fonts from assets. On a fresh images
 * folder, or when the copy flag is unset, it starts a background copy of bundled images. The image
 * and removal methods read the directory fields, so init must run before them. Node images are
 * stored as imageDir/<node id>/<name>.jpg, which is where getAndSetImageByContentId looks.
 */
package biz.mitetra.cartoon.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import biz.mitetra.cartoon.DownloadImageListener;
import biz.mitetra.cartoon.MyCoreApplication;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.utils.BitmapLoader;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.server.general.DownloadAdapter;
import biz.mitetra.server.general.ServerAsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

public class ContentStorageAdapter {

	/**
	 * These public folders are set only by init and stay null until it has run.
	 */
	public File videoDir;
	public File downloadDirectory;
	public File imageDir;
	public File adsAppsImageDir;
	
	private AssetManager mAssetManager;
	/**
	 * Created lazily by getInstance; all static and instance methods work on this one object.
	 */
	private static ContentStorageAdapter instance;

	private final String NODES_DIR = "nodes";
	private final String APPS_DIR="adsapps";
	private Typeface fontBarboskin;
	private Typeface fontSPS;
	private Typeface fontAppetite;
	private Typeface robotoRegular;

	private final static String TAG = "ContentStorageAdapter";

	/**
	 * Test used by filter to keep or drop each element.
	 */
	private interface Predicate<T> {
		boolean apply(T element);
	}

	public static ContentStorageAdapter getInstance() {
		if (ContentStorageAdapter.instance == null) {
			ContentStorageAdapter.instance = new ContentStorageAdapter();
		}
		return ContentStorageAdapter.instance;
	}

	/**
	 * Calling getInstance first makes sure the instance exists before its fields are assigned
	 * below.
	 */
	public static void init(Context mContext) {
		ContentStorageAdapter.getInstance();

		boolean firstCreated;
		// Determine whether the external storage is currently available. If
		// so, use it. Otherwise, use internal.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ContentStorageAdapter.instance.downloadDirectory = new File(
					Environment.getExternalStorageDirectory(), "Android/data/"
							+ mContext.getPackageName() + "/cache");
		} else {
			ContentStorageAdapter.instance.downloadDirectory = mContext
					.getFilesDir();
			Log.w(MyCoreApplication.getAppTag(),
					"External storage cant be accessed for writing, using CacheDir "
							+ ContentStorageAdapter.instance.downloadDirectory
							+ ", writable = "
							+ ContentStorageAdapter.instance.downloadDirectory
									.canWrite());
		}

		ContentStorageAdapter.instance.videoDir = new File(
				ContentStorageAdapter.instance.downloadDirectory, "video");
		ContentStorageAdapter.instance.videoDir.mkdirs();
		ContentStorageAdapter.instance.imageDir = new File(
				ContentStorageAdapter.instance.downloadDirectory, "images");
		// mkdirs returns true only when it created the folder, so a fresh or wiped images folder
		// forces the asset copy below even if the flag says it was done.
		firstCreated = ContentStorageAdapter.instance.imageDir.mkdirs();
		ContentStorageAdapter.instance.adsAppsImageDir =new File(ContentStorageAdapter.instance.imageDir, 
				ContentStorageAdapter.getInstance().APPS_DIR);
		ContentStorageAdapter.instance.adsAppsImageDir.mkdirs();
		//initialize fonts
		ContentStorageAdapter.instance.mAssetManager = mContext.getAssets();
		
		// Fonts load in two separate groups, so a failure in the first pair does not stop the
		// second. A font that failed to load stays null, and its getter returns null.
		try {
			ContentStorageAdapter.instance.fontBarboskin = Typeface.createFromAsset(ContentStorageAdapter.instance.mAssetManager, "fonts/BarboskinsAkzident.otf");
			ContentStorageAdapter.instance.robotoRegular = Typeface.createFromAsset(ContentStorageAdapter.instance.mAssetManager, "fonts/Roboto-Regular.ttf");
		} catch (Throwable t) {
		}
		
		try {
			ContentStorageAdapter.instance.fontAppetite = Typeface.createFromAsset(ContentStorageAdapter.instance.mAssetManager, "fonts/AppetiteNew.otf");
			ContentStorageAdapter.instance.fontSPS = Typeface.createFromAsset(ContentStorageAdapter.instance.mAssetManager, "fonts/SPS.otf");
		} catch (Throwable t) {
		}
		
		// The flag is written only after the node images have been copied, in doCopyStuff. A
		// listing failure before that point therefore leads to another copy on the next init.
		if (firstCreated
				|| !PreferencesSingleton.getInstance().getBoolean(
						"assetsDidCopy", false)) {
			ContentStorageAdapter.instance.processAssetsResources();
		}
	}
	
	private DownloadImageListener downloadImageListener;
	public void getAndSetImageByUrl(String uri, ImageView iv, String imageName, 
			WeakHashMap<String, Bitmap> imagesCache, DownloadImageListener downloadImageListener) {
		// The listener is kept on the singleton for this call only, so later calls of the
		// four-argument overload get none.
		this.downloadImageListener = downloadImageListener;
		getAndSetImageByUrl(uri, iv, imageName, imagesCache);
		this.downloadImageListener = null;
	}
	
	public void getAndSetImageByUrl(String uri, ImageView iv, String imageName, 
			WeakHashMap<String, Bitmap> imagesCache) {
		
		if (TextUtils.isEmpty(imageName) ||
		    TextUtils.isEmpty(uri)        ) {
			Log.w(TAG, "getAndSetImageByUrl() recieved empty params. Exit");
			return;
		}
		
		// Ad app images are looked up flat in adsAppsImageDir by their given name, the same folder
		// where copyAppsScreens writes the bundled ones.
		File sdImageFile = new File( adsAppsImageDir, imageName );
		Log.i(TAG, "getAndSetImageByUrl() file = " + sdImageFile.toString() + ", exists = " + sdImageFile.exists());
		
		// A file that exists but fails to decode falls through to a fresh download.
		if ( sdImageFile.exists() ) {
			Bitmap b = BitmapLoader.getInstanse().process(sdImageFile);
			if (b != null) {
				iv.setImageBitmap(b);
				imagesCache.put(imageName, b);
				return;
			}
		}
		// Passes the listener set by the five-argument overload, or null when called directly.
		DownloadAdapter.getInstance().startAsyncImageDownloadByUrl(imageName, uri, iv, imagesCache, sdImageFile, downloadImageListener);
	}
	
	public void getAndSetImageByContentId( int contentId, String imageName, ImageView iv, int defaultRes,
			WeakHashMap<String, Bitmap> imagesCache, String screenNameSuffix ) {
		if (TextUtils.isEmpty(imageName) || contentId < 0) {
			Log.w(TAG, "getAndSetImageByContentId() recieved empty params. Exit");
			return;
		}
		// Example: contentId 42 and imageName "cover" give imageDir/42/cover.jpg.
		File outputDir = new File(imageDir, Integer.toString(contentId));
		File sdImageFile = new File(outputDir, imageName + ".jpg");
		
		if (sdImageFile.exists()) {
			Bitmap b = BitmapLoader.getInstanse().process(sdImageFile);
			if (b != null) {
				iv.setImageBitmap(b);
				// Cached under the name plus the suffix, so the same image used for different
				// screens gets separate cache keys.
				imagesCache.put(imageName + screenNameSuffix, b);
				return;
			}
		}
		// The placeholder is set after the download has been started, and only for a positive
		// resource id.
		DownloadAdapter.getInstance().startAsyncImageDownloadByContentId(contentId, imageName, iv, imagesCache, sdImageFile, screenNameSuffix);
		if (defaultRes > 0) {
			iv.setImageResource(defaultRes);
		}
	}

	/**
	 * Returns the database's count of removed rows, not the count of deleted files. A mismatch
	 * between the two, or any failed delete, is only logged.
	 */
	public int removeMovies() {
		int DBprocessed = DBAdapter.getInstance().removeDownloadedMovies();
		int errors = 0;
		int processed = 0;

		// An absent or unreadable folder (storage unmounted) lists null: no file to delete.
		File[] files = videoDir.listFiles();
		for (File f : files == null ? new File[0] : files) {
			if (!f.delete()) {
				errors++;
			} else {
				processed ++;				
			}
		}

		if (errors > 0 || processed != DBprocessed) {
			Log.w(TAG, "eraseVideoContent could not delete some files: "
					+ errors + "; files deleted = " + processed
					+ ", db removed = " + DBprocessed);
		}
		return DBprocessed;
	}

	/**
	 * Always returns true; a database count other than one, or a failed file delete, is only
	 * logged.
	 */
	public boolean removeMovie(int id) {
		int DBprocessed = DBAdapter.getInstance().removeDownloadedMovie(id);
		if (DBprocessed != 1) {
			Log.w(TAG, "removeMovie() couldnt process file " + id);
		}

		File movieFile = getMovieFile(id);

		if (!movieFile.delete()) {
			Log.w(TAG, "removeMovie() couldnt process file " + id);
		}

		return true;
	}

	public Typeface getRobotoRegular() {
		return robotoRegular;
	}
	
	public Typeface getFontAppetite() {
		return fontAppetite;
	}
	
	public Typeface getFontSPS() {
		return fontSPS;
	}
	
	public Typeface getFontBarbos() {
		return fontBarboskin;
	}

	/**
	 * Copies the images from assets that suit the screen size into the image
	 * directories, in a background task.
	 */
	private void processAssetsResources() {

		// Captured here so that the log in doCopyStuff reports the time from scheduling to finish.
		final long startTime = System.currentTimeMillis();

		new ServerAsyncTask<Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				run();
				return null;
			}

			public void run() {
				// The screen modifier decides which bundled variant of each image suits this
				// device.
				final String screenModifier = DeviceInfo.getInstance()
						.getScreenModifieriOS();
				final String alowedSuffix1 = screenModifier + ".jpg";
				final String alowedSuffix2 = screenModifier + ".jpg";
				// names containing '@' are allowed only when the modifier has one
				final boolean alowedATSign = screenModifier.contains("@");

				final Predicate<String> isSuitableScreenSize = new Predicate<String>() {
					@Override
					public boolean apply(String name) {
						return ((name.endsWith(alowedSuffix1) || name
								.endsWith(alowedSuffix2)) && (alowedATSign ? 
										true : !name.contains("@")));
					}
				};

				try {
					String[] nodeFolders = mAssetManager.list(NODES_DIR);
					doCopyStuff(nodeFolders, isSuitableScreenSize, mAssetManager, screenModifier);
					String screenModifierForApps=DeviceInfo.getInstance().getScreenModifierForApps();
					String[] appsFolders=mAssetManager.list(APPS_DIR);
					// Node images are copied before app images, and the done flag is set between
					// the two. An IOException while listing node folders therefore leaves the flag
					// unset.
					copyAppsScreens( appsFolders,screenModifierForApps, mAssetManager);
				} catch (IOException e) {
					e.printStackTrace();					
				}
			}

			private void doCopyStuff(String[] nodeFolders, 
					final Predicate<String> isSuitableScreenSize,
					AssetManager am,
					String screenModifier) 
							throws IOException {
				int count = 0;
				// Each asset folder under nodes is named after a node id and is copied into a
				// folder of the same name under imageDir.
				for (String nodeFolderName : nodeFolders) {
					List<String> resouresToProcess = filter(
							Arrays.asList(am.list(NODES_DIR + "/" + nodeFolderName)),
							isSuitableScreenSize);
					Log.v(TAG, "moveResourcesToSD, filtered resources: "
							+ resouresToProcess);
					for (String assetsFileName : resouresToProcess) {
						if (copyFileFromAssets(am, NODES_DIR + "/" + nodeFolderName,
								assetsFileName, nodeFolderName, screenModifier)) {
							count++;
						}
					}
				}
				// Set once every node folder has been listed. Single files that failed to copy do
				// not block it, since copyFileFromAssets only reports false.
				if (!PreferencesSingleton.getInstance().edit()
						.putBoolean("assetsDidCopy", true).commit()) {
					Log.w(MyCoreApplication.getAppTag(),
							"Failed to save preference that Assets had been copied");
				} else {
					Log.i(TAG, "moveResourcesToSD successfully finished in "
									+ (System.currentTimeMillis() - startTime)
									+ " ms, copied count = " + count);
				}
			}

			private boolean copyFileFromAssets(AssetManager am,
					String assetsFilePath, String assetsFileName, String nodeId, String screenModifier) {
				String extension = assetsFileName.substring(assetsFileName.length() - 4);
				String resourceName = assetsFileName.substring(
						0, assetsFileName.indexOf(TextUtils.isEmpty(screenModifier) ? "." : screenModifier));

				InputStream is = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;
				File dir = new File(imageDir, nodeId);
				dir.mkdirs();
				File saveFileName = new File(dir, resourceName + extension);
				// Any existing file of the same name is overwritten.
				try {
					is = am.open(assetsFilePath + "/" + assetsFileName);
					bis = new BufferedInputStream(is);

					bos = new BufferedOutputStream(new FileOutputStream(
							saveFileName));

					byte[] buffer = new byte[65536];
					int numBytesRead;
					while ((numBytesRead = bis.read(buffer)) != -1) {
						bos.write(buffer, 0, numBytesRead);
					}
					bos.flush();

					return true;
				} catch (Exception e) {
					Log.w(MyCoreApplication.getAppTag(),
							"ImageManager.copyFile EROOR", e);
					return false;
				} finally {
					// Closing the buffered input also closes the asset stream it wraps; errors on
					// close are ignored.
					try {
						if (bis != null)
							bis.close();
						if (bos != null)
							bos.close();
					} catch (IOException e) {
					}
				}
			}
		
			// Copies each file listed under the apps asset folder into adsAppsImageDir under its
			// own name, with no screen-size filter. A failure on one file is logged and the loop
			// goes on.
			private void copyAppsScreens(String[] appsFolders, String screenModifierForApps, AssetManager am) throws IOException{
				InputStream is = null;
				BufferedInputStream bis = null;
				BufferedOutputStream bos = null;				
				String screensFolderThisSize = APPS_DIR;
				String[] screens = am.list(screensFolderThisSize);
				if (screens != null) {
					File sdScreensDir = ContentStorageAdapter.getInstance().adsAppsImageDir;
					for (String screenFilename : screens) {						
						File saveFileName = new File(sdScreensDir, screenFilename);
						try {
							is = am.open(screensFolderThisSize + "/" + screenFilename);
							bis = new BufferedInputStream(is);

							bos = new BufferedOutputStream(new FileOutputStream(saveFileName));

							byte[] buffer = new byte[65536];
							int numBytesRead;
							while ((numBytesRead = bis.read(buffer)) != -1) {
								bos.write(buffer, 0, numBytesRead);
							}
							bos.flush();

						}catch (Exception e) {
							Log.w(MyCoreApplication.getAppTag(),
									"ImageManager.copyFile EROOR", e);
						} finally {
							try {
								if (bis != null)
									bis.close();
								if (bos != null)
									bos.close();
							} catch (IOException e) {
							}
						}
					}
				}
			
			} 
			
		}.execute((Void) null);
	}
	
	/**
	 * Returns a new list of the elements that pass, in their original order.
	 */
	private static <T> List<T> filter(Collection<T> target,
			Predicate<T> predicate) {
		List<T> result = new ArrayList<T>();
		for (T element : target) {
			if (predicate.apply(element)) {
				result.add(element);
			}
		}
		return result;
	}


	/**
	 * Records bundled node images as database rows instead of copying them, then sets the same
	 * done flag as doCopyStuff.
	 */
	private void fillDataBase(String[] nodeFolders, 
			final Predicate<String> isSuitableScreenSize,
			AssetManager am,
			String screenModifier,
			String CONTENT_DIR) throws IOException {
		int count = 0;
		long startTime = System.currentTimeMillis();

		DBAdapter db = DBAdapter.getInstance();
		for (String nodeFolderName : nodeFolders) {
		
			List<String> resouresToProcess = filter(
					Arrays.asList(am.list(CONTENT_DIR + "/" + nodeFolderName)),
					isSuitableScreenSize);
			// Folder names must be integers; any other name throws NumberFormatException out of
			// this method.
			int nodeId = Integer.parseInt(nodeFolderName);

			Log.v(TAG, "fillDataBase, filtered resources: " + resouresToProcess);

			for (String assetsFileName : resouresToProcess) {
				String resourceName = assetsFileName.substring(
						nodeFolderName.length() + 1, assetsFileName.indexOf(screenModifier));
				// Trailing digits mark a numbered screenshot: "screen3" becomes a screenshot row
				// "screen" with id 3, while "cover" has no digits and becomes a plain resource
				// row.
				String resourceNameWithoutId = resourceName.replaceAll("[0-9]*$", "");
				if (resourceName.length() == resourceNameWithoutId.length()) {
					db.insertOrUpdateResource(nodeId, resourceNameWithoutId,
							false, 0);
				} else {
					int resourceId = Integer
							.parseInt(resourceName.substring(resourceNameWithoutId.length()));
					db.insertOrUpdateSreenshot(nodeId, resourceNameWithoutId,
							resourceId, false, 0);
				}
				count++;
			}
		}
		if (!PreferencesSingleton.getInstance().edit()
				.putBoolean("assetsDidCopy", true).commit()) {
			Log.w(MyCoreApplication.getAppTag(),
					"Failed to save preference that Assets had been copied");
		} else {
			Log.i(TAG, "moveResourcesToSD successfully finished in "
					+ (System.currentTimeMillis() - startTime)
					+ " ms, copied count = " + count);
		}
	}
	

	/**
	 * Example: id 42 maps to videoDir/42.mp4, the same path that removeMovie deletes.
	 */
	public File getMovieFile(int id) {
		String filename = getVideoFilenameById(id);
		File videoFile = new File(videoDir, filename);

		return videoFile;
	}

	private String getVideoFilenameById(int id) {
		String filename;
		filename = Integer.toString(id);		
		filename += ".mp4";
		return filename;
	}

}
