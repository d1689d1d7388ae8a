package biz.mitetra.cartoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import biz.mitetra.neomult.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The search screen as the main screen's search button opens it. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Test
	public void typedTextFillsTheListAndAnEmptyQueryAsksForText() throws Exception {
		StubContent.sync();
		NeomultMainActivity main = Robolectric.buildActivity(NeomultMainActivity.class).setup().get();
		main.findViewById(R.id.main_search_btn).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(NeomultSearchActivity.class.getName(), intent.getComponent().getClassName());
		NeomultSearchActivity search = Robolectric.buildActivity(NeomultSearchActivity.class, intent).setup().get();
		EditText input = (EditText) search.findViewById(R.id.search_input_field);
		ListView list = (ListView) search.findViewById(R.id.search_list);
		TextView message = (TextView) search.findViewById(R.id.search_plate_no_results);

		// "серия 2": episodes titled "2" — the season's own in-app episode and those of the two "Блок 1"
		type(input, "серия 2");
		StubContent.waitFor(() -> list.getChildCount() == 3);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.searchitem_text);
			rows.add(((TextView) row.findViewById(R.id.searchitem_title)).getText() + "|"
					+ (text.getVisibility() == View.VISIBLE ? text.getText() : ""));
		}
		rows.sort(null);
		assertEquals("[Серия 2|, Серия 2|Блок 1, серия «2», Серия 2|Блок 1, серия «2»]", rows.toString());
		assertEquals(View.GONE, message.getVisibility());

		input.setText("");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(search.getString(R.string.input_text_is_empty), ShadowToast.getTextOfLatestToast());

		type(input, "серия 9");
		StubContent.waitFor(() -> message.getVisibility() == View.VISIBLE);
		assertEquals(search.getString(R.string.search_nothing_found), message.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
	}

	/** Types the text and lets the screen's auto-search delay pass. */
	private static void type(EditText input, String text) {
		input.setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
	}
}
