/*
 * Shows a monthly subscription offer. The subscription node loaded from DBAdapter in onCreate
 * drives both the per-day price on the buy button and the monthly price text. Subclasses supply
 * the layout and view ids through getResourceId. The buy button starts a purchase through
 * PurchasesManager, and the screen closes once the purchase handler receives a message;
 * onActivityResult hands results to PurchasesManager first.
 */
package biz.mitetra.cartoon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;

public abstract class SubscrActivity extends Activity {
	
	private final static String TAG = SubscrActivity.class.getSimpleName();
	
	/**
	 * Maps one of the keys below to the subclass's real layout, view or string resource id.
	 */
	protected abstract int getResourceId(int resourceId);
	
	/**
	 * Logical keys, not resource ids; subscr_one_day_price and subscr_one_month_price name format
	 * strings read with getString.
	 */
	protected final int subscr_screen = 1;
	protected final int subscr_title = 2;
	protected final int subscr_button = 3;
	protected final int subscr_fullprice = 4;
	protected final int close_button = 5;
	protected final int subscr_one_day_price = 6;
	protected final int subscr_one_month_price = 7;
	
	/**
	 * The monthly subscription node from DBAdapter; when it is null, fixed labels replace both
	 * prices and the buy button does nothing.
	 */
	private NodeAbstraction rootNode;
	
	private Button subscrButton;
	
	private TextView fullPriceTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(this.getResourceId(this.subscr_screen));
		
		this.rootNode = DBAdapter.getInstance().getMonthlySubsc();
	
		// The layout is set and the node is loaded before this call, because both the view lookups
		// and the price texts depend on them.
		this.initViews(this.rootNode);
	}

	private void initViews(NodeAbstraction node) {
		this.initButtons(node);
		this.initTextViews(node);
	}
	
	private void initButtons(NodeAbstraction node) {
		ImageButton closeButton = (ImageButton) this.findViewById(this.getResourceId(this.close_button));
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				closeButtonPressed();
			}
		});
		
		this.subscrButton = (Button) this.findViewById(this.getResourceId(this.subscr_button));
		this.subscrButton.setTypeface(ContentStorageAdapter.getInstance().getFontBarbos());
		this.subscrButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscrButtonPressed();
			}
		});
		
		// the button shows the monthly price spread over 30 days
		String s = node == null ? "Купить" : String.format(this.getString(this.getResourceId(this.subscr_one_day_price)), node.getPurchasePriceFloat() / 30f);
		this.subscrButton.setText(s);
	}
	
	private void initTextViews(NodeAbstraction node) {
		TextView subscrTitle = (TextView) this.findViewById(this.getResourceId(this.subscr_title));
		subscrTitle.setTypeface(ContentStorageAdapter.getInstance().getFontBarbos());

		this.fullPriceTextView = (TextView) this.findViewById(this.getResourceId(this.subscr_fullprice));
		// The price text uses a different font from the title and the button.
		this.fullPriceTextView.setTypeface(ContentStorageAdapter.getInstance().getRobotoRegular());
		// The monthly price goes in as the node's price string; a null node shows a fixed label
		// instead.
		String s = node == null ? "в месяц" : String.format(this.getString(this.getResourceId(this.subscr_one_month_price)), node.getPurchasePrice());
		this.fullPriceTextView.setText(s);
	}
	
	private void closeButtonPressed() {
		this.finish();
	}
	
	private void subscrButtonPressed() {
		if (this.rootNode != null) {
			// The handler finishes the screen on the first message PurchasesManager sends, without
			// looking at its contents.
			PurchasesManager.getInstance().startPurchase(null, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					closeButtonPressed();
					super.handleMessage(msg);
				}
			}, this.rootNode, this);
		}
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
