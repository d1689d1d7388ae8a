package biz.mitetra.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow switches children without animating, so no in/out
 * animation ever ends. Registered in robolectric.properties, this plain shadow lets the framework's
 * ViewAnimator run, as on a device: the carousel's season flips and the game's tile flips finish.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
