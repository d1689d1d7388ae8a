/*
 * Hosts three memory-game fields keyed 1 to 3 inside a ViewAnimator, each built with its own card
 * images, backs and best-time preference key, with three top buttons to switch between them.
 * startNewGame ends the current field's game, hides the done panel, starts the chosen field and
 * disables that field's button. A solved game arrives through a Handler, and the done panel then
 * appears with a spinning star and rays and an optional new-record badge. Tapping the star or the
 * cover restarts the same field, and pause, resume and destroy are passed to the current field.
 */
package biz.mitetra.neomult.game;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import biz.mitetra.cartoon.content.ContentStorageAdapter;
import biz.mitetra.cartoon.db.PreferencesSingleton;
import biz.mitetra.cartoon.utils.DeviceInfo;
import biz.mitetra.neomult.R;

public class GameActivity extends Activity implements View.OnClickListener {
	private final String TAG = "GameActivity";
	private boolean isTileAnimating = false,
			isTableAnimating = false;

	private SparseArray<GameField> mGameFields = new SparseArray<GameField>(3);
	private SparseArray<Button> mNavigationButtons = new SparseArray<Button>(3);

	private ViewAnimator mGameFieldsPanel;
	/**
	 * Stays -1 until the first startNewGame; the positive checks keep lifecycle calls off the
	 * fields before any game has started.
	 */
	private int currCartoon = -1;

	private ImageView gameCoverView;
	private View donePanel;
	private View doneNewRecord;
	private View doneStar;
	private View doneRays;
	
	private void onGameSolved(boolean isNewRecord) {
		showHideDonePanel(true, isNewRecord);
	}

	/**
	 * Created on the main thread, so handleMessage runs there and may touch views. A nonzero what
	 * is passed on as the new-record flag.
	 */
	private Handler onGameSolvedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			onGameSolved((msg.what!=0)? true : false);
			super.handleMessage(msg);
		}};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceInfo.getInstance().configureScreen(this);
		setContentView(R.layout.game);
		// Falls back to field 1 when the intent has no extras or no cartoon_id.
		int cartoonId = 1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    cartoonId = extras.getInt("cartoon_id", 1);
		}
		PreferencesSingleton.init(getApplicationContext());
		// initViews must run before startNewGame, which reads the fields map and the ViewAnimator
		// that initViews fills.
		initViews();
		startNewGame(cartoonId);
	}
	
	@Override
	protected void onPause() {
		if (currCartoon>0) mGameFields.get(currCartoon).onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (currCartoon>0) mGameFields.get(currCartoon).onResume();
		super.onResume();
	}

	@SuppressWarnings("deprecation")
	private void showHideDonePanel(boolean show, boolean isNewRecord) {
		if (show) {
			doneNewRecord.setVisibility((isNewRecord)? View.VISIBLE : View.GONE);
			// The star spins clockwise and the rays anticlockwise while the whole panel scales in.
			Animation clws = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.rotate_clockwse);
			Animation aclws = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.rotate_anticlockwse);
			Animation star_in = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.scale_fade_up_in);
			donePanel.setVisibility(View.VISIBLE);
			doneStar.startAnimation(clws);
			doneRays.startAnimation(aclws);
			donePanel.startAnimation(star_in);
		} else {
			donePanel.setVisibility(View.GONE);
			// Clearing the animations stops the rotations started when the panel was shown.
			donePanel.setAnimation(null);
			doneStar.setAnimation(null);
			doneRays.setAnimation(null);
			donePanel.invalidate();
		}
	}

	protected void onDestroy() {
		if (currCartoon>0) mGameFields.get(currCartoon).endGame();
		super.onDestroy();
	}

	private void initViews() {
		Typeface fontBarbos = ContentStorageAdapter.getInstance().getFontBarbos();
		TextView tvTime = (TextView)findViewById(R.id.game_time_current);
		tvTime.setTypeface(fontBarbos);
		TextView tvTimeRecord = (TextView)findViewById(R.id.game_time_record);
		tvTimeRecord.setTypeface(fontBarbos);
		
		gameCoverView = (ImageView)findViewById(R.id.game_cover);
		
		// GameField.init receives the shared handler and views once, before the three fields are
		// constructed.
		GameField.init(onGameSolvedHandler, tvTime, tvTimeRecord, gameCoverView);

		SparseArray<Integer> luntikTileImages = new SparseArray<Integer>();
		// Keys 0 to 5 map to drawables looked up by name, card_lun_01 through card_lun_06.
		for (int i = 0; i < 6; i++) {
			luntikTileImages.put(i, getResources().getIdentifier(	"card_lun_0" + Integer.toString(i + 1), "drawable", getPackageName()));
		}

		mGameFields.put(1,
				new GameField(getApplicationContext(),
							(TableLayout) findViewById(R.id.game_table1),
							R.drawable.game_card_luntik_up,
							R.drawable.game_card_luntik_down,
							luntikTileImages,
							R.drawable.game_time_luntik,
							R.drawable.game_title_luntik,
							"game_besttime_luntik"));

		SparseArray<Integer> barbosTileImages = new SparseArray<Integer>();
		for (int i = 0; i < 6; i++) {
			barbosTileImages.put(i, getResources().getIdentifier("card_bar_0" + Integer.toString(i + 1), "drawable", getPackageName()));
		}

		mGameFields.put(2,
				new GameField( getApplicationContext(),
							(TableLayout) findViewById(R.id.game_table2),
							R.drawable.game_card_barbos_up,
							R.drawable.game_card_barbos_down,
							barbosTileImages,
							R.drawable.game_time_barbos,
							R.drawable.game_title_barbos,
							"game_besttime_barbos"));

		SparseArray<Integer> bogatirTileImages = new SparseArray<Integer>();
		for (int i = 0; i < 6; i++) {
			bogatirTileImages.put(i, getResources().getIdentifier("card_bog_0" + Integer.toString(i + 1), "drawable", getPackageName()));
		}

		mGameFields.put(3,
				new GameField(getApplicationContext(),
							(TableLayout) findViewById(R.id.game_table3),
							R.drawable.game_card_bogatir_up,
							R.drawable.game_card_bogatir_down,
							bogatirTileImages,
							R.drawable.game_time_bogatir,
							R.drawable.game_title_bogatir,
							"game_besttime_bogatyr"));

		Button navButt;
		// The buttons' ids top_panel_but1 to 3 are found by name. The buttons are stored under
		// keys 0 to 2 while the fields use 1 to 3, so field c's button sits at key c-1.
		for (int i = 0; i < mGameFields.size(); i++) {
			navButt = (Button)findViewById(getResources().getIdentifier("top_panel_but"+Integer.toString(i+1), "id", getPackageName()));
			mNavigationButtons.put(i, navButt);
			navButt.setOnClickListener(this);
			navButt.setTypeface(fontBarbos);
		}

		mGameFieldsPanel = (ViewAnimator)findViewById(R.id.game_tables_panel);
		donePanel = findViewById(R.id.game_done_panel);
		doneNewRecord = findViewById(R.id.game_done_record);
		doneStar = findViewById(R.id.game_done_star);
		doneRays = findViewById(R.id.game_done_rays);
		doneStar.setOnClickListener(this);
		gameCoverView.setOnClickListener(this);
	}

	public void onClick(View v) {
		int cartoonID = 1;
		// Cover and star taps replay the current field; any other id keeps the default field 1.
		switch (v.getId()) {
			case R.id.top_panel_but1:
				cartoonID = 1;
				break;
			case R.id.top_panel_but2:
				cartoonID = 2;
				break;
			case R.id.top_panel_but3:
				cartoonID = 3;
				break;
			case R.id.game_cover:
			case R.id.game_done_star:
				cartoonID = currCartoon;
				break;
		}
		
		// No new game starts while either animation flag is set.
		if (!isTileAnimating && !isTableAnimating) startNewGame(cartoonID);
	}

	private boolean startNewGame(int cartoonId) {
		if (currCartoon>0) mGameFields.get(currCartoon).endGame();
		showHideDonePanel(false, false);
		currCartoon = cartoonId;
		mGameFields.get(currCartoon).startNewGame();
		// ViewAnimator children count from 0, so field 2 shows child 1.
		mGameFieldsPanel.setDisplayedChild(cartoonId-1);
		if (currCartoon > 0) resetNavigationButtons();
		return true;
	}

	private void resetNavigationButtons() {
		for (int i = 0; i < mNavigationButtons.size(); i++) {
			mNavigationButtons.get(i).setEnabled(true);
		}
		// All buttons are re-enabled first, then the current field's button is disabled; for
		// example, field 3 disables key 2.
		mNavigationButtons.get(currCartoon-1).setEnabled(false);
	}

}
