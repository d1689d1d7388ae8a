/*
 * Supplies the flipping cover-flow item. It hands the coverflow_item_flipped layout id to
 * CoverFlowFlippingItem, and assignViews() binds the inherited next and previous buttons,
 * paginator group and image flipper to that layout's views.
 */
package biz.mitetra.neomult.screens.coverflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import biz.mitetra.cartoon.views.coverflow.item.CoverFlowFlippingItem;
import biz.mitetra.neomult.R;

/**
 * Lint's ViewConstructor check is silenced because there is no (Context, AttributeSet)
 * constructor, so this view is built in code and not inflated from XML.
 */
@SuppressLint("ViewConstructor") 
public class NeomultCoverFlowFlippingItem extends CoverFlowFlippingItem {

	public NeomultCoverFlowFlippingItem(Context context, LayoutInflater mInflator) {
		super(context, mInflator, R.layout.coverflow_item_flipped);
	}

	@Override
	protected void assignViews() {
    	nextBtn = findViewById(R.id.cover_next_screenshot);
    	prevBtn = findViewById(R.id.cover_prev_screenshot);
		paginator = (ViewGroup) findViewById(R.id.cover_paginator);

		mFlipper = (ViewFlipper) findViewById(R.id.cover_imageflipper);
	}
}
