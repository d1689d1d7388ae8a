/*
 * A MediaController subclass that adds nothing to the platform controller except its own type.
 */
package biz.mitetra.cartoon;

import android.content.Context;
import android.widget.MediaController;

/**
 * The player's playback controls (VideoPlayer attaches it to its VideoView).
 */
public class AdsMediaController extends MediaController {

	public AdsMediaController(Context context) {
		super(context);
	}
}
