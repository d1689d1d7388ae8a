/*
 * Binds the video player and its two panels to this app's layouts. onCreate sets the layout before
 * the base onCreate runs, and createVideoPanel supplies ControlPanelManagerWinx. The inner panel
 * classes fill the base panels' view fields in initViews and turn clicked view IDs into numeric
 * action codes. The control panel also sizes a character image and a spacer from one drawable's
 * width, and starts a monthly subscription purchase from its active button.
 */
package biz.mitetra.cartoon;

import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.VideoView;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.content.NodeAbstraction;
import biz.mitetra.cartoon.db.DBAdapter;
import biz.mitetra.cartoon.purchases.PurchasesManager;

public class NeomultVideoPlayer extends VideoPlayer {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout and mVideoPlayer are set before super.onCreate, so both already exist when
		// the base onCreate runs.
		setContentView(biz.mitetra.neomult.R.layout.video);
		mVideoPlayer = (VideoView) findViewById(biz.mitetra.neomult.R.id.videoView);
		super.onCreate(savedInstanceState);
	}
	
	class ControlPanelManagerWinx extends ControlPanelManager{

		protected ControlPanelManagerWinx() {
			super();
		}
		

		@Override
		protected void initViews() {
			// The two play buttons are searched only inside the bottom panel; every other lookup
			// here searches the whole activity.
			mBottomPanel = NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.player_panel);
			playAgain = mBottomPanel.findViewById(biz.mitetra.neomult.R.id.player_play_again);
			// The manager itself listens for these clicks; actionButtonClickSelector below maps
			// their IDs to action codes.
			playAgain.setOnClickListener(this);
			
			playNext = mBottomPanel.findViewById(biz.mitetra.neomult.R.id.player_play_next);
			playNext.setOnClickListener(this);
			
			Typeface fontBarbos = ContentStorageAdapter.getInstance().getFontBarbos();
			// The font is set only when this view is a Button; playAgain never gets it.
			if (playNext instanceof Button) {
				((Button) playNext).setTypeface(fontBarbos);
			}
			
			persImage = (ImageView) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.persImageId);
			persImage.setLayoutParams(getPersLayoutParams());
			
			leftSpace = (Space) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.leftSpaceContainerId);
			leftSpace.setLayoutParams(getLeftSpaceLayoutParams());
			
			initTextViews(fontBarbos);
			
			activeButton = (Button) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.activeButtonId);
			
			
			activeButton.setTypeface(fontBarbos);
			activeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activeButtonPressed();
					
				}
			});
		}

		private void activeButtonPressed() {
			// When no monthly subscription node is found the tap does nothing. Otherwise the
			// purchase starts with this activity and two null arguments.
			NodeAbstraction subscrNode = DBAdapter.getInstance().getMonthlySubsc();
			if (subscrNode != null) {
				PurchasesManager.getInstance().startPurchase(null, null, subscrNode, NeomultVideoPlayer.this);
			}
			
		}

		@Override
		protected int actionButtonClickSelector(int buttonId) {
			// player_play_again gives 1, player_play_next gives 3, and any other ID gives 0.
			int action = 0;
			switch (buttonId) {
			case biz.mitetra.neomult.R.id.player_play_again:
				action = 1;
				break;
			case biz.mitetra.neomult.R.id.player_play_next:
				action = 3;
				break;
			}
			return action;
		}
		
		private void initTextViews(Typeface fontBarbos) {
			subscrTitle = (TextView) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.subscrTitleId);
			subscrTitle.setTypeface(fontBarbos);
		}
		
		private RelativeLayout.LayoutParams getPersLayoutParams() {
			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			dimensions.inJustDecodeBounds = false;
			BitmapFactory.decodeResource(NeomultVideoPlayer.this.getResources(), biz.mitetra.neomult.R.drawable.video_pers_text, dimensions);
			int width = dimensions.outWidth;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.ALIGN_LEFT,biz.mitetra.neomult.R.id.player_panel_copy);
			layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,biz.mitetra.neomult.R.id.player_panel_copy);
			// Shifts the image left by a quarter of the drawable width, aligned to
			// player_panel_copy's left and bottom edges. A drawable decoded 200 wide gives a left
			// margin of -50.
			layoutParams.setMargins(-width / 4, 0, 0, 0);
			return layoutParams;
		}
		
		private LinearLayout.LayoutParams getLeftSpaceLayoutParams() {
			BitmapFactory.Options dimensions = new BitmapFactory.Options();
			dimensions.inJustDecodeBounds = false;
			BitmapFactory.decodeResource(NeomultVideoPlayer.this.getResources(), biz.mitetra.neomult.R.drawable.video_pers_text, dimensions);
			int width = dimensions.outWidth;
			// The spacer is half the drawable width, so the same 200-wide drawable gives a
			// 100-wide spacer.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width / 2, LinearLayout.LayoutParams.WRAP_CONTENT);
			return layoutParams;
		}
	}
	
	@Override
	protected ControlPanelManager createVideoPanel() {
		return new ControlPanelManagerWinx();
	}
	
	public class NeomultAdsVideoPanel extends AdsVideoPanel {

		protected NeomultAdsVideoPanel() {
			super();
		}
		
		@Override
		protected void initViews() {
			
			// Only the default banner and the close button get click listeners; admobFrameLayout
			// is only stored.
			adPanelMain = (FrameLayout) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.adPanelMain);
			defaultBanner = (FrameLayout) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.defaultBanner);
			defaultBanner.setOnClickListener(this);
			closeAds = (Button) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.closeAds);
			closeAds.setOnClickListener(this);
			admobFrameLayout = (FrameLayout) NeomultVideoPlayer.this.findViewById(biz.mitetra.neomult.R.id.admobLayout);
		}

		@Override
		protected int actionClickSelector(int resourseId) {
			// defaultBanner gives 1, closeAds gives 2, and any other ID gives 0.
			int action = 0;
			switch (resourseId) {
			case biz.mitetra.neomult.R.id.defaultBanner:
				action = 1;
				break;
			case biz.mitetra.neomult.R.id.closeAds:
				action = 2;
				break;
			}
			return action;
		}
	}
	
}
