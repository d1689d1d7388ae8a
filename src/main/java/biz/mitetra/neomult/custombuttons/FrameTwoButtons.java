/*
 * Builds one compound button from two PressedButton children stacked in a FrameLayout, both styled
 * from XML attributes. The back button is created and added first, so it is drawn beneath the
 * front one, which is centred along the bottom. Each child's press listener presses or releases
 * the other, so touching either one shows both as pressed. A click listener set on the frame is
 * handed to both children, and both carry the frame's tag and id.
 */
package biz.mitetra.neomult.custombuttons;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.neomult.R;

@TargetApi(16)
public class FrameTwoButtons extends FrameLayout {

	private PressedButton backButton;
	private PressedButton frontButton;

	public FrameTwoButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context, attrs);
	}

	/**
	 * Both children must get the listener because they are clickable Buttons that take the
	 * touches. Since both carry the frame's id and tag, the listener sees the same view identity
	 * whichever child was tapped.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		super.setOnClickListener(l);
		backButton.setOnClickListener(l);
		frontButton.setOnClickListener(l);
	}

	private void initViews(Context context, AttributeSet attrs) {
		createBackButton(context, attrs);
		createFrontButton(context, attrs);
	}

	private void createBackButton(Context context, AttributeSet attrs) {
		// The code reads these indexes of the styled array: 0 background, 1 bottom margin, 2 text,
		// 3 text size, 5 pressed padding shift, 6 top padding (applied negated), 7 and 8 left and
		// right padding.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.backButton);
		if (typedArray != null) {
			Drawable backDrawable = typedArray.getDrawable(0);
			String backText = typedArray.getString(2);
			int bottom = typedArray.getDimensionPixelSize(1, 0);

			// text padding
			int textPadding = typedArray.getDimensionPixelSize(6, 0);
			int leftTextPadding = typedArray.getDimensionPixelOffset(7, 0);
			int rightTextPadding = typedArray.getDimensionPixelOffset(8, 0);

			int pressedBottom = typedArray.getDimensionPixelSize(5, 0);
			int size = typedArray.getDimensionPixelSize(3, 0);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			// With no gravity set, the back button sits at the frame's top-left, and the bottom
			// margin adds that much space below it.
			lp.setMargins(0, 0, 0, bottom);

			backButton = new PressedButton(context);
			backButton.setPressedBottom(pressedBottom);
			backButton.setLayoutParams(lp);
			backButton.setTypeface(ContentStorageAdapter.getInstance().getFontBarbos());

			// setBackground exists only from API 16; older releases need the deprecated
			// setBackgroundDrawable.
			if (isJellyBean())
				backButton.setBackground(backDrawable);
			else
				backButton.setBackgroundDrawable(backDrawable);

			backButton.setText(backText);
			backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			backButton.setTextColor(context.getResources().getColor(android.R.color.white));

			backButton.setTag(getTag());
			backButton.setId(getId());
			// The top padding is the attribute negated, so 6 px gives -6. The bottom padding
			// halves whatever the button already has, so 20 becomes 10.
			backButton.setPadding(leftTextPadding, -textPadding, rightTextPadding, backButton.getPaddingBottom() / 2);
			// PressedButton notifies only on a real state change, so the echo coming back from the
			// front button stops there instead of looping. frontButton is still unset here, but
			// this listener runs only on a later press.
			backButton.setButtonChangeStateListener(new PressedButton.PressedButtonChangeStateListener() {
				@Override
				public void changePressed(boolean pressed) {
					frontButton.setPressed(pressed);
				}
			});
			addView(backButton);
			typedArray.recycle();
		}
	}

	private void createFrontButton(Context context, AttributeSet attrs) {
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.frontButton);
		if (typedArray != null) {
			Drawable frontDrawable = typedArray.getDrawable(0);
			String frontText = typedArray.getString(1);
			int size = typedArray.getDimensionPixelSize(2, 0);
			int pressedBottom = typedArray.getDimensionPixelSize(3, 0);

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;

			frontButton = new PressedButton(context);
			frontButton.setPressedBottom(pressedBottom);
			frontButton.setText(frontText);
			frontButton.setLayoutParams(lp);
			frontButton.setText(frontText);

			if (isJellyBean())
				frontButton.setBackground(frontDrawable);
			else
				frontButton.setBackgroundDrawable(frontDrawable);

			// The bottom padding becomes half the current one plus 2 px, so 20 becomes 12.
			frontButton.setPadding(0, 0, 0, frontButton.getPaddingBottom() / 2 + 2);
			frontButton.setTypeface(ContentStorageAdapter.getInstance().getFontBarbos());
			frontButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
			frontButton.setTextColor(context.getResources().getColor(android.R.color.white));
			// Like the back button, the front one carries the frame's tag and id for the shared
			// listener.
			frontButton.setTag(getTag());
			frontButton.setId(getId());
			frontButton.setButtonChangeStateListener(new PressedButton.PressedButtonChangeStateListener() {
				@Override
				public void changePressed(boolean pressed) {
					backButton.setPressed(pressed);
				}
			});
			addView(frontButton);
			typedArray.recycle();
		}
	}

	private boolean isJellyBean() {
		boolean isJellyBean = false;
		if (Build.VERSION.SDK_INT >= 16)
			isJellyBean = true;
		return isJellyBean;
	}

}
