/*
 * Supplies the toggling cover-flow item. It hands the coverflow_item_toggled layout id, the font
 * and an optional list of button texts to CoverFlowTogglingItem, and assignViews() binds the
 * inherited image flipper and the three button and label pairs to that layout's views.
 */
package biz.mitetra.neomult.screens.coverflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import biz.mitetra.cartoon.views.coverflow.item.CoverFlowTogglingItem;
import biz.mitetra.neomult.R;

import java.util.List;

@SuppressLint("ViewConstructor") 
public class NeomultCoverFlowTogglingItem extends CoverFlowTogglingItem {
	
	/**
	 * Convenience form that passes null for the text list.
	 */
	public NeomultCoverFlowTogglingItem(Context context,
			LayoutInflater mInflator, Typeface mFont) {
		this(context, mInflator, mFont, null);
	}

	public NeomultCoverFlowTogglingItem(Context context,
			LayoutInflater mInflator, Typeface mFont,
			List<String> texts) {
		super(context, mInflator, R.layout.coverflow_item_toggled, mFont, texts);
	}
	
	/**
	 * The three button ids bound here are the ones NeomultTogglingScreenshotsAdapter maps to click
	 * codes 1, 2 and 3.
	 */
	@Override
	protected void assignViews() {
		mFlipper = (ViewFlipper) findViewById(R.id.cover_imageflipper);
		mButton1 = (ImageButton) findViewById(R.id.cover_button1);
		mButton2 = (ImageButton) findViewById(R.id.cover_button2);
		mButton3 = (ImageButton) findViewById(R.id.cover_button3);
		mButtonText1 = (TextView) findViewById(R.id.cover_button1_text);
		mButtonText2 = (TextView) findViewById(R.id.cover_button2_text);
		mButtonText3 = (TextView) findViewById(R.id.cover_button3_text);
	}
}
