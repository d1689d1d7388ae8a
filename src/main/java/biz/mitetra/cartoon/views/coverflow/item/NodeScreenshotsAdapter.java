package biz.mitetra.cartoon.views.coverflow.item;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Cartoon Mobile (Android.)
 *
 * Base class for screenshots adapter implementations.
 */
public abstract class NodeScreenshotsAdapter {

    protected String TAG = "NodeScreenshotsAdapter";

    protected List<String> mNodeScrensList = null;

    protected int mCurrentCoverPos;

    protected View.OnClickListener mFlipCoversButtonsListener = null;

    /**
     * Stays -1 until a subclass sets it from the list size. loadScreenshot does nothing while it
     * is not positive.
     */
    protected int mScreensCount = -1;

    private int mCurrentDefaultPreview = -1;

    public NodeScreenshotsAdapter(int currentDefaultPreview) {
        mCurrentDefaultPreview = currentDefaultPreview;
    }

    /**
     * Set first cover image for specified item
     */
    public void loadFirstScreenshot(ImageView iv, WeakHashMap<String, Bitmap> coversCache,
            int nodeId, String screenNameSuffix) {
        loadScreenshot(iv, coversCache, nodeId, 0, screenNameSuffix);
    }

    /**
     * Set screen with specified position for element with specified id
     * 
     * @param iv ImageView object to set image
     * @param coverPos number of the screen to set
     */
    public void loadScreenshot(ImageView iv, WeakHashMap<String, Bitmap> coversCache, int nodeId,
            int coverPos, String screenNameSuffix) {
        // coverPos must be below the list size. This guard only covers an empty or unset list.
        if (mScreensCount > 0) {
            getAndSetCover(iv, mNodeScrensList.get(coverPos), nodeId, false, coversCache,
                    screenNameSuffix);
        }
    }

    /**
     * Gets and sets cover image to specified Image View.
     * 
     * @param imageView ImageView object to set image
     * @param coverName name (URL) of a cover
     */
    public void getAndSetCover(ImageView imageView, String coverName, int id,
            boolean useDefaultStab, WeakHashMap<String, Bitmap> coversCache, String screenNameSuffix) {

        // get from cache
        Bitmap b = coversCache.get(coverName + screenNameSuffix);

        // A recycled bitmap can no longer be drawn, so it counts as a cache miss. WeakHashMap
        // entries can also vanish at any time.
        if (b != null && !b.isRecycled()) {
            // use cache
            imageView.setImageBitmap(b);
        } else {
            // download and store cache
            coversCache.remove(coverName + screenNameSuffix);
            // The cache key is coverName plus the suffix. useDefaultStab selects the default
            // preview as placeholder, and -1 is passed otherwise.
            ContentStorageAdapter.getInstance().getAndSetImageByContentId(id, coverName,
                    imageView, useDefaultStab ? mCurrentDefaultPreview : -1, coversCache,
                    screenNameSuffix);
        }
    }
}
