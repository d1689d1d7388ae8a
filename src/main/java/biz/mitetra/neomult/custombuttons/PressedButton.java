/*
 * A Button that takes a set amount off its bottom padding while pressed and gives it back on
 * release, and that reports each change of pressed state to one optional listener. The amount
 * comes from index 0 of the paddingButton attributes when inflated from XML, or from
 * setPressedBottom when built in code.
 */
package biz.mitetra.neomult.custombuttons;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import biz.mitetra.neomult.R;

public class PressedButton extends Button {

	private int pressedBottom;
	private PressedButtonChangeStateListener buttonChangeListener;
	/**
	 * Last pressed state acted on; it starts false, matching an unpressed button.
	 */
	private boolean pressed;

	public PressedButton(Context context) {
		super(context);
	}

	public PressedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPressedBottom(context, attrs);
	}

	public PressedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPressedBottom(context, attrs);
	}

	public void setPressedBottom(int pressedBottom) {
		this.pressedBottom = pressedBottom;
	}

	public void setButtonChangeStateListener(PressedButtonChangeStateListener buttonChangeListener) {
		this.buttonChangeListener = buttonChangeListener;
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		notification(isPressed());
	}

	/**
	 * Acts only when the state flips, so repeated drawable-state refreshes do not shift the
	 * padding twice. For example, padding 20 with a shift of 4 becomes 16 on press and 20 again on
	 * release.
	 */
	private void notification(boolean pressed) {
		if (this.pressed != pressed) {
			this.pressed = pressed;
			int left = getPaddingLeft();
			int top = getPaddingTop();
			int right = getPaddingRight();
			setPadding(left, top, right, (pressed ? getPaddingBottom() - pressedBottom : getPaddingBottom() + pressedBottom));
			if (buttonChangeListener != null) {
				buttonChangeListener.changePressed(pressed);
			}
		}
	}

	private void initPressedBottom(Context context, AttributeSet attrs) {
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.paddingButton);
		if (attributes != null) {
			pressedBottom = attributes.getDimensionPixelSize(0, 0);
			attributes.recycle();
		}
	}

	interface PressedButtonChangeStateListener {
		void changePressed(boolean pressed);
	}

}
