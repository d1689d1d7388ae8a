/*
 * Builds a purchase offer screen with four choices: a monthly subscription, one series, everything
 * under a root node, and one season. Each choice has a button and a styled description that shows
 * its price. onCreate sets the layout, then initFields reads three node ids from the launching
 * intent and loads those nodes plus the monthly subscription node from DBAdapter, and only then
 * does view setup read those nodes to fill the texts and wire the buttons. Subclasses supply the
 * concrete layout and string ids through getResourceId and getSourceForSpannable, and the close
 * button image size through dimensions. A button press starts a purchase through PurchasesManager,
 * and the screen closes once the purchase handler receives a message.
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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import biz.mitetra.cartoon.content.ContentBlock;
import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.content.SeasonTree;
import biz.mitetra.cartoon.content.TreeNode;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;

import com.heyzap.internal.Utils;

public abstract class SeasonActivity extends Activity {
	
	private static final String TAG = SeasonActivity.class.getSimpleName();
	
	/**
	 * Intent extra keys for the three node ids; a missing key reads as -1 in initFields.
	 */
	public static final String ROOT_ID = "rootId";
	public static final String SERIE_ID = "serieId";
	public static final String SEASON_ID = "seasonId";
	
	/**
	 * Ids as read from the intent, -1 when absent; seasonId is also used directly by initSeason to
	 * query the season's first and last blocks.
	 */
	private int rootId;
	private int serieId;
	private int seasonId;
	
	/**
	 * Logical keys, not resource ids: getResourceId turns each into the id passed to
	 * setContentView or findViewById.
	 */
	protected final int season_screen = 1;
	protected final int close_button = 2;
	protected final int title_textview = 3;
	protected final int subscription_textview = 4;
	protected final int subscription_button = 5;
	protected final int serie_textview = 6;
	protected final int serie_button = 7;
	protected final int all_textview = 8;
	protected final int all_button = 9;
	protected final int season_textview = 10;
	protected final int season_button = 11;
	protected final int friend_textview = 12;
	protected final int center_container = 13;
	
	/**
	 * Loaded once in initFields and possibly null; every reader checks for null, and then the
	 * description leaves out the price and the matching button does nothing.
	 */
	private NodeAbstraction rootNode;
	private NodeAbstraction serieNode;
	private NodeAbstraction seasonNode;
	private NodeAbstraction subscrNode;
	
	/**
	 * Phrase keys for getSourceForSpannable: each offer has a full phrase that acts as a format
	 * string, plus marker phrases that are found inside it to place spans or to cut off the price
	 * part.
	 */
	protected final int source_description_subscription = 100;
	protected final int source_description_subscription_part_one = 101;
	protected final int source_description_subscription_part_two = 102;
	protected final int source_season_serie_buy = 103;
	protected final int source_season_serie_buy_part_one = 104;
	protected final int source_season_season_buy = 105;
	protected final int source_season_season_buy_part_one = 106;
	protected final int source_season_season_season_buy = 107;
	protected final int source_season_season_season_buy_part_one = 108;

	/**
	 * Maps one of the view or layout keys above to the subclass's real resource id.
	 */
	protected abstract int getResourceId(int resourceId);
	/**
	 * Maps one of the phrase keys above to a string resource id that is then read with getString.
	 */
	protected abstract int getSourceForSpannable(int resourceId);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, because every findViewById there depends on it;
		// initFields runs before initViews because the text builders read the loaded nodes.
		this.setContentView(getResourceId(season_screen));
		
		this.initFields();
		this.initViews();
	}
	
	private void initFields() {
		Intent intent = this.getIntent();
		// A null intent or a missing extra both yield -1.
		this.rootId = intent == null ? -1 : intent.getIntExtra(ROOT_ID, -1);
		this.serieId = intent == null ? -1 : intent.getIntExtra(SERIE_ID, -1);
		this.seasonId = intent == null ? -1 : intent.getIntExtra(SEASON_ID, -1);

		this.rootNode = DBAdapter.getInstance().getNodeById(this.rootId);
		this.serieNode = DBAdapter.getInstance().getNodeById(this.serieId);
		this.seasonNode = DBAdapter.getInstance().getNodeById(this.seasonId);
		
		// The subscription offer does not depend on the intent ids.
		this.subscrNode = DBAdapter.getInstance().getMonthlySubsc();
	}
	
	private void initViews() {
		this.initButtons();
		this.initTextViews();
	}
	
	private void initButtons() {
		// One shared font for all four offer buttons; each listener only forwards to its private
		// handler.
		Typeface font = ContentStorageAdapter.getInstance().getFontBarbos();
		Button subscrButton = (Button) this.findViewById(getResourceId(subscription_button));
		subscrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				subscriptionButtonPressed();
			}
		});
		subscrButton.setTypeface(font);
		
		Button serieButton = (Button) this.findViewById(getResourceId(serie_button));
		serieButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				serieButtonPressed();
			}
		});
		serieButton.setTypeface(font);
		
		Button allButton = (Button) this.findViewById(getResourceId(all_button));
		allButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				allButtonPressed();
			}
		});
		allButton.setTypeface(font);
		
		Button seasonButton = (Button) this.findViewById(getResourceId(season_button));
		seasonButton.setTypeface(font);
		seasonButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				seasonButtonPressed();
			}
		});
		
		ImageButton closeButton = (ImageButton) this.findViewById(getResourceId(close_button));
		// Replaces the params from the layout so the button is pinned to the center container's
		// corner.
		closeButton.setLayoutParams(this.getLayoutParams());
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeButtonPressed();
			}
		});
	}

	// Places the close button over the top right corner of the center container,
	// shifted outwards by a fraction of the button bitmap size.
	private RelativeLayout.LayoutParams getLayoutParams() {
		int centerRelId = getResourceId(center_container);
		BitmapFactory.Options options = this.dimensions();
		int bitmapWidth = options.outWidth;
		int bitmapHeight = options.outHeight;
		// The offset is half the image size on tablets and a quarter on phones; for example, an
		// 80x60 image on a phone gives a top margin of -15 and a right margin of -20, so the
		// button hangs partly outside the container.
		int div = Utils.isTablet(this) ? 2 : 4;
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_TOP, centerRelId);
		params.addRule(RelativeLayout.ALIGN_RIGHT, centerRelId);
		params.setMargins(0, -bitmapHeight / div, -bitmapWidth / div, 0);
		return params;
	}
	
	/**
	 * Only outWidth and outHeight of the returned options are read, as the close button image
	 * size.
	 */
	protected abstract BitmapFactory.Options dimensions();

	private void initTextViews() {
		// The friends and title texts only get the font; the four offer descriptions are then
		// built one after another, each reading its own node.
		Typeface font = ContentStorageAdapter.getInstance().getFontBarbos();
		
		TextView friendsTextView = (TextView) this.findViewById(getResourceId(friend_textview));
		friendsTextView.setTypeface(font);
		
		TextView titleTextView = (TextView) this.findViewById(getResourceId(title_textview));
		titleTextView.setTypeface(font);
		
		this.initSubscription(font);
		this.initSerie(font);
		this.initAll(font);
		this.initSeason(font);
	}
	
	private void initSubscription(Typeface font) {
		TextView subscrDescTextView = (TextView) this.findViewById(getResourceId(subscription_textview));
		subscrDescTextView.setTypeface(font);
		
		// One full phrase that doubles as a format string, plus two marker phrases found inside
		// it.
		String fullPhrase = this.getString(this.getSourceForSpannable(source_description_subscription));
		String partOnePhrase = this.getString(this.getSourceForSpannable(source_description_subscription_part_one));
		String partTwoPhrase = this.getString(this.getSourceForSpannable(source_description_subscription_part_two));
		
		// A missing node and a node without a price are treated the same way.
		String subscrPrice = this.subscrNode == null ? null : this.subscrNode.getPurchasePrice();
		// without a price the phrase is cut before its price part
		if (subscrPrice == null) {
			// Everything from the first occurrence of part two onward is dropped, and the
			// remainder is used without formatting.
			int lastIndex = fullPhrase.indexOf(partTwoPhrase);
			fullPhrase = fullPhrase.substring(0, lastIndex);
		}
		else fullPhrase = String.format(fullPhrase, subscrPrice);
		
		// Parts are searched for in the final text, and the >= 0 checks skip any that are gone;
		// after the no-price cut, part two cannot appear, so only part one can get a span.
		SpannableString profile = new SpannableString(fullPhrase);
		int partOneIndex = fullPhrase.indexOf(partOnePhrase);
		if (partOneIndex >= 0) {
			// Part one is drawn at twice the normal text size.
			profile.setSpan(new RelativeSizeSpan(2f), partOneIndex, partOneIndex + partOnePhrase.length(), 0);
		}
		int partTwoIndex = fullPhrase.indexOf(partTwoPhrase); 
		if (partTwoIndex >= 0) {
			// The color covers everything from the start of part two to the end of the phrase, not
			// just part two's own length.
			profile.setSpan(new ForegroundColorSpan(Color.rgb(97, 83, 83)), partTwoIndex, fullPhrase.length(), 0);
		}
		subscrDescTextView.setText(profile);
	}
	
	private void initSerie(Typeface font) {
		TextView serieDescTextView = (TextView) this.findViewById(getResourceId(serie_textview));
		serieDescTextView.setTypeface(font);
		
		
		// The episode range comes from the series node's content block, but only when the node is
		// a TreeNode with a block; otherwise "0" is shown.
		ContentBlock serieBlock = null;
		if (this.serieNode  != null && this.serieNode instanceof TreeNode) {
			TreeNode treeNode = (TreeNode) this.serieNode ;
			serieBlock = treeNode.getContentBlock();
			if (serieBlock != null)
				serieBlock.getEpisodesNumbers();
		}
		String rangeNumbers = null;
		if (serieBlock == null) {
			rangeNumbers = "0";
		} else {
			rangeNumbers = serieBlock.getRangeEpisodesNumbers();
		}
		
		String serieAmount = this.serieNode  == null ? null : this.serieNode .getPurchasePrice();
		
		String fullPhrase = this.getString(this.getSourceForSpannable(source_season_serie_buy));
		String partOnePhrase = this.getString(this.getSourceForSpannable(source_season_serie_buy_part_one));
		
		// Without a price, the phrase is cut at part one and formatted with the range alone; with
		// a price, it receives two arguments in order, range then price.
		if (serieAmount == null) {
			int lastIndex = fullPhrase.indexOf(partOnePhrase);
			fullPhrase = fullPhrase.substring(0, lastIndex);
			fullPhrase = String.format(fullPhrase, rangeNumbers);
		}
		else fullPhrase = String.format(fullPhrase, rangeNumbers, serieAmount);
		
		SpannableString serie = new SpannableString(fullPhrase);
		int index = fullPhrase.indexOf(partOnePhrase);
		if (index >= 0) {
			// Colors from part one to the end; after the no-price cut, part one is absent and the
			// text stays uncolored.
			serie.setSpan(new ForegroundColorSpan(Color.rgb(5, 110, 115)), index, fullPhrase.length(), 0);
		}
		
		serieDescTextView.setText(serie);
	}
	
	private void initAll(Typeface font) {
		TextView allDescTextView = (TextView) this.findViewById(getResourceId(all_textview));
		allDescTextView.setTypeface(font);
		
		// The offer for all content under the root node; its phrase takes only the price as an
		// argument.
		String allAmount = this.rootNode == null ? null : this.rootNode.getPurchasePrice();
		
		String fullPhrase = this.getString(this.getSourceForSpannable(source_season_season_buy));
		String partOnePhrase = this.getString(this.getSourceForSpannable(source_season_season_buy_part_one));
		
		if (allAmount == null) {
			int lastIndex = fullPhrase.indexOf(partOnePhrase);
			fullPhrase = fullPhrase.substring(0, lastIndex);
		}
		else fullPhrase = String.format(fullPhrase, allAmount);
		
		SpannableString serie = new SpannableString(fullPhrase);
		int index = fullPhrase.indexOf(partOnePhrase); 
		if (index >= 0) {
			serie.setSpan(new ForegroundColorSpan(Color.rgb(5, 110, 115)), index, fullPhrase.length(), 0);
		}
		
		allDescTextView.setText(serie);
	}
	
	private void initSeason(Typeface font) {
		TextView seasonDescTextView = (TextView) this.findViewById(getResourceId(season_textview));
		seasonDescTextView.setTypeface(font);
		
		
		// The season range is built from the first and last blocks found by querying seasonId
		// directly, not through seasonNode.
		SeasonTree seasonTree = new SeasonTree(DBAdapter.getInstance().getFirstAndLastBlocksInSeason(this.seasonId));
		String seasonRange = seasonTree == null ? null : seasonTree.getRangeEpisodes();
		
		String seasonAmount = this.seasonNode  == null ? null : this.seasonNode .getPurchasePrice();
		
		String fullPhrase = this.getString(this.getSourceForSpannable(source_season_season_season_buy));
		String partOnePhrase = this.getString(this.getSourceForSpannable(source_season_season_season_buy_part_one));
		
		// Same cut-or-format rule as initSerie: the range alone without a price, range then price
		// with one.
		if (seasonAmount == null) {
			int lastIndex = fullPhrase.indexOf(partOnePhrase);
			fullPhrase = fullPhrase.substring(0, lastIndex);
			fullPhrase = String.format(fullPhrase, seasonRange);
		}
		else fullPhrase = String.format(fullPhrase, seasonRange, seasonAmount);
		
		SpannableString serie = new SpannableString(fullPhrase);
		int index = fullPhrase.indexOf(partOnePhrase);
		if (index >= 0) {
			serie.setSpan(new ForegroundColorSpan(Color.rgb(5, 110, 115)), index, fullPhrase.length(), 0);
		}
		
		seasonDescTextView.setText(serie);
	}
	
	/**
	 * Does nothing without a subscription node; the handler finishes the screen on the first
	 * message PurchasesManager sends, without looking at its contents.
	 */
	private void subscriptionButtonPressed() {
		if (this.subscrNode != null) {
			PurchasesManager.getInstance().startPurchase(null, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					closeButtonPressed();
					super.handleMessage(msg);
				}
			}, this.subscrNode, this);
		}
	}
	
	/**
	 * Same flow as the subscription button, buying the series node.
	 */
	private void serieButtonPressed() {
		if (this.serieNode != null) {
			PurchasesManager.getInstance().startPurchase(null, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					closeButtonPressed();
					super.handleMessage(msg);
				}
			}, this.serieNode, this);
		}
	}
	
	/**
	 * Same flow, buying the root node that covers all content.
	 */
	private void allButtonPressed() {
		if (this.rootNode != null) {
			PurchasesManager.getInstance().startPurchase(null, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					closeButtonPressed();
					super.handleMessage(msg);
				}
			}, this.rootNode, this);
		}
	}
	
	/**
	 * Same flow, buying the season node.
	 */
	private void seasonButtonPressed() {
		if (this.seasonNode != null) {
			PurchasesManager.getInstance().startPurchase(null, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					closeButtonPressed();
					super.handleMessage(msg);
				}
			}, this.seasonNode, this);
		}
	}
	
	private void closeButtonPressed() {
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// PurchasesManager sees each result first; the default handling runs only when it reports
		// the result as not handled.
		boolean ok = PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data);
		if (!ok) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
