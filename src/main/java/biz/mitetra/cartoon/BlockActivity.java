/*
 * Builds the purchase popup from three nodes read from the database, binding each node to a buy
 * button and to a styled price phrase. The subclass chooses the layout and the texts through
 * integer keys. onCreate works in a fixed order: layout, nodes and font, buttons, close button
 * placement, then the three phrases. Each phrase is formatted with its price or, when there is no
 * price, cut before its price part. Spans are then placed by searching the finished text for the
 * styled part.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.mitetra.cartoon.content.ContentBlock;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;

import com.heyzap.internal.Utils;

/**
 * Purchase offer for a block of episodes (cartoons without seasons): monthly subscription, the
 * block, or the whole cartoon, and a close button. Like SeasonActivity, without the season
 * offer. Started with the extras rootId (the cartoon) and serieId (the block); returns no result.
 */
public abstract class BlockActivity extends Activity {

	public static final String ROOT_ID = "rootId";
	public static final String SERIE_ID = "serieId";

	/** Keys passed to getResourceId; a subclass maps every one of them. */
	protected final int block_screen = 1;
	protected final int close_button = 2;
	protected final int title_textview = 3;
	protected final int subscription_textview = 4;
	protected final int subscription_button = 5;
	protected final int serie_textview = 6;
	protected final int serie_button = 7;
	protected final int all_textview = 8;
	protected final int all_button = 9;
	protected final int friend_textview = 10;
	protected final int center_container = 11;

	/** Keys passed to getSourceForSpannable: each phrase and the part of it that is styled. */
	protected final int source_description_subscription = 100;
	protected final int source_description_subscription_part_one = 101;
	protected final int source_description_subscription_part_two = 102;
	protected final int source_block_serie_buy = 103;
	protected final int source_block_serie_buy_part_one = 104;
	protected final int source_block_season_buy = 105;
	protected final int source_block_season_buy_part_one = 106;

	/**
	 * Colour of the offer part of the block and cartoon phrases, running from its start to the end
	 * of the text.
	 */
	private static final int OFFER_COLOR = Color.rgb(5, 110, 115);

	/**
	 * Loaded in onCreate before any button or text view is set up, because textView and
	 * initBuyButton apply it.
	 */
	private Typeface font;

	/**
	 * Gives a layout id for block_screen and view ids for the other screen keys.
	 */
	protected abstract int getResourceId(int resourceId);

	/**
	 * Gives a string resource id; onCreate passes the result straight to getString.
	 */
	protected abstract int getSourceForSpannable(int resourceId);

	/** Options whose outWidth/outHeight give the close button bitmap's size. */
	protected abstract BitmapFactory.Options dimensions();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getResourceId(block_screen));
		Intent intent = getIntent();
		DBAdapter db = DBAdapter.getInstance();
		// Any of the three nodes may be null. The code below checks for that before reading a
		// price or starting a purchase.
		NodeAbstraction rootNode = db.getNodeById(intent.getIntExtra(ROOT_ID, -1));
		NodeAbstraction serieNode = db.getNodeById(intent.getIntExtra(SERIE_ID, -1));
		// The subscription node is used both for its button and for its phrase.
		NodeAbstraction subscrNode = db.getMonthlySubsc();
		font = ContentStorageAdapter.getInstance().getFontBarbos();

		initBuyButton(subscription_button, subscrNode);
		initBuyButton(serie_button, serieNode);
		initBuyButton(all_button, rootNode);
		// These params replace the ones from the layout, so the corner offset comes only from
		// getCloseButtonLayoutParams.
		View closeButton = findViewById(getResourceId(close_button));
		closeButton.setLayoutParams(getCloseButtonLayoutParams());
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		textView(title_textview);
		textView(friend_textview);

		// Without a price each phrase is cut before its price part.
		String price = subscrNode == null ? null : subscrNode.getPurchasePrice();
		String phrase = getString(getSourceForSpannable(source_description_subscription));
		String partOne = getString(getSourceForSpannable(source_description_subscription_part_one));
		String partTwo = getString(getSourceForSpannable(source_description_subscription_part_two));
		// indexOf searches the raw resource text here, before any argument is filled in. Example:
		// if partTwo starts at index 18, characters 0 to 17 are kept.
		phrase = price == null ? phrase.substring(0, phrase.indexOf(partTwo)) : String.format(phrase, price);
		SpannableString text = new SpannableString(phrase);
		// The size span covers only partOne itself. The colour span runs from the start of partTwo
		// to the end of the text.
		span(text, partOne, new RelativeSizeSpan(2f), false);
		span(text, partTwo, new ForegroundColorSpan(Color.rgb(97, 83, 83)), true);
		textView(subscription_textview).setText(text);

		// Only a TreeNode carries a ContentBlock; any other node type, or no node, shows the range
		// as 0.
		ContentBlock block = serieNode instanceof TreeNode ? ((TreeNode) serieNode).getContentBlock() : null;
		String range = block == null ? "0" : block.getRangeEpisodesNumbers();
		price = serieNode == null ? null : serieNode.getPurchasePrice();
		phrase = getString(getSourceForSpannable(source_block_serie_buy));
		partOne = getString(getSourceForSpannable(source_block_serie_buy_part_one));
		// The cut phrase is still formatted, with the range only; the full phrase takes the range
		// and then the price, in that order.
		phrase = price == null ? String.format(phrase.substring(0, phrase.indexOf(partOne)), range)
				: String.format(phrase, range, price);
		text = new SpannableString(phrase);
		span(text, partOne, new ForegroundColorSpan(OFFER_COLOR), true);
		textView(serie_textview).setText(text);

		price = rootNode == null ? null : rootNode.getPurchasePrice();
		phrase = getString(getSourceForSpannable(source_block_season_buy));
		partOne = getString(getSourceForSpannable(source_block_season_buy_part_one));
		// Same cut-or-format rule as the subscription phrase, using the cartoon's own price.
		phrase = price == null ? phrase.substring(0, phrase.indexOf(partOne)) : String.format(phrase, price);
		text = new SpannableString(phrase);
		span(text, partOne, new ForegroundColorSpan(OFFER_COLOR), true);
		textView(all_textview).setText(text);
	}

	/**
	 * Looks the view up by key and applies the shared font; the cast expects the key to name a
	 * TextView.
	 */
	private TextView textView(int key) {
		TextView view = (TextView) findViewById(getResourceId(key));
		view.setTypeface(font);
		return view;
	}

	/** Styles the part where it occurs, up to its end or (toEnd) to the end of the text. */
	private static void span(SpannableString text, String part, Object span, boolean toEnd) {
		// The search runs on the final, formatted text, so a part that formatting changed is left
		// without a span.
		int start = text.toString().indexOf(part);
		if (start >= 0)
			text.setSpan(span, start, toEnd ? text.length() : start + part.length(), 0);
	}

	/** The button buys the node (if there is one); any answer of the purchase flow closes the popup. */
	private void initBuyButton(int key, final NodeAbstraction node) {
		Button button = (Button) findViewById(getResourceId(key));
		button.setTypeface(font);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no node the click does nothing and the popup stays open. The Handler is
				// created in this click callback on the main thread, so finish runs there.
				if (node != null)
					PurchasesManager.getInstance().startPurchase(null, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							// Any message closes the popup; its what and data are not read.
							finish();
						}
					}, node, BlockActivity.this);
			}
		});
	}

	/** Puts the close button over the centre container's top right corner, partly outside it. */
	private RelativeLayout.LayoutParams getCloseButtonLayoutParams() {
		// The alignment rules refer to the centre container, so both views must share a
		// RelativeLayout parent.
		int center = getResourceId(center_container);
		BitmapFactory.Options options = dimensions();
		// Divisor for the overhang: half the bitmap on tablets, a quarter elsewhere.
		int div = Utils.isTablet(this) ? 2 : 4;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_TOP, center);
		params.addRule(RelativeLayout.ALIGN_RIGHT, center);
		// Negative top and right margins push the button up and outward. For an 80 by 80 bitmap
		// that is 20 pixels each way on a phone and 40 on a tablet.
		params.setMargins(0, -options.outHeight / div, -options.outWidth / div, 0);
		return params;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PurchasesManager sees the result first and returns true when it used it; only other
		// results reach the default handling.
		if (!PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
}
