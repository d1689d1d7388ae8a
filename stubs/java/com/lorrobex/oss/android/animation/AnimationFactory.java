// Stand-in for the flip-animation library: a small own flip of a ViewAnimator to its next child.
package com.lorrobex.oss.android.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

public class AnimationFactory {

	/** The visual turning sense of the flip; either way the animator moves to its next child. */
	public enum FlipDirection { LEFT_RIGHT, RIGHT_LEFT }

	/**
	 * Turns the shown child away during the first half of durationMs and the next child in during
	 * the second half, then runs onFinish (may be null) once, when the in-animation ends.
	 */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir, final Runnable onFinish,
			int durationMs) {
		float turn = dir == FlipDirection.LEFT_RIGHT ? 90f : -90f;
		long half = durationMs / 2;
		Animation out = new Flip(0f, turn, half);
		Animation in = new Flip(-turn, 0f, durationMs - half);
		in.setStartOffset(half);
		in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (onFinish != null)
					onFinish.run();
			}
		});
		viewAnimator.setAnimateFirstView(true);
		viewAnimator.setOutAnimation(out);
		viewAnimator.setInAnimation(in);
		viewAnimator.showNext();
	}

	/** Turns a view about its vertical axis from one angle to another (degrees): width shrinks by cos, a slight skew gives the sense. */
	private static final class Flip extends Animation {
		private final float from, to;
		private float cx, cy;

		Flip(float from, float to, long duration) {
			this.from = from;
			this.to = to;
			setDuration(duration);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			cx = width / 2f;
			cy = height / 2f;
		}

		@Override
		protected void applyTransformation(float t, Transformation transformation) {
			double a = Math.toRadians(from + (to - from) * t);
			Matrix m = transformation.getMatrix();
			m.setScale((float) Math.cos(a), 1f, cx, cy);
			m.postSkew(0f, (float) Math.sin(a) * 0.2f, cx, cy);
		}
	}
}
