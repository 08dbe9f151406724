/*
 * Robolectric tests of StartActivity's four tabs and of the customer service, FAQ and change
 * history screens opened from the help and account tabs. tab() clicks a radio button and runs the
 * main looper so the fragment transaction completes. It then checks that only the fragment of the
 * requested class is visible and returns that fragment's view for further lookups. link() joins a
 * TextView's first link target with the text it covers, so a single string comparison checks both.
 */
package com.ralmenix.android.roomba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.Activity.AskQuestionActivity;
import com.ralmenix.android.roomba.Activity.ChangeHistoryActivity;
import com.ralmenix.android.roomba.Activity.CustomerServiceActivity;
import com.ralmenix.android.roomba.fragment.AccuntFragment;
import com.ralmenix.android.roomba.fragment.HelpFragment;
import com.ralmenix.android.roomba.fragment.ShoppingFragment;
import com.ralmenix.android.roomba.fragment.StartFragment;

import org.junit.Test;

import standin.StandIn;

/** Issue 12: StartActivity's tabs and the customer service, FAQ and change history screens. */
public class StartTabsJobTest extends AppHarness {

	/** Taps a tab; its fragment alone is shown. Returns the fragment's view. */
	private static View tab(StartActivity start, int button, Class<? extends Fragment> cls) {
		click(start, button);
		// Fragment show and hide are posted to the main looper; without idling, the visibility
		// checks below would see the previous tab.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) start.findViewById(button)).isChecked());
		View shown = null;
		for (Fragment f : start.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				assertTrue(f.isVisible());
				shown = f.getView();
			} else {
				// Every other attached fragment must be hidden, not just not visible.
				assertTrue(f.isHidden());
			}
		}
		// Fails when no fragment of the requested class is attached.
		assertNotNull(shown);
		return shown;
	}

	/** The link of the text view and the text it covers. */
	private static String link(Activity a, int id) {
		Spanned s = (Spanned) ((TextView) a.findViewById(id)).getText();
		// Only the first URLSpan is used; a view with no link throws
		// ArrayIndexOutOfBoundsException here.
		URLSpan span = s.getSpans(0, s.length(), URLSpan.class)[0];
		return span.getURL() + " " + s.subSequence(s.getSpanStart(span), s.getSpanEnd(span));
	}

	/** Taps a row whose screen opens 150 ms later. */
	private <T extends Activity> T tapOpens(View row, Class<T> cls) {
		row.performClick();
		return next(cls);
	}

	@Test
	public void eachTabShowsItsFragmentWithTheManifestVersion() {
		StartActivity start = login();
		tab(start, R.id.rb_tab_shopping, ShoppingFragment.class);
		// Both the help and account tabs must show the version, expected as "1.0".
		assertEquals("1.0", text(tab(start, R.id.rb_tab_help, HelpFragment.class), R.id.tv_version));
		View account = tab(start, R.id.rb_tab_account, AccuntFragment.class);
		assertEquals("1.0", text(account, R.id.tv_version));
		assertEquals(StandIn.DEMO_ACCOUNT, text(account, R.id.tv_usr_accunt));
		tab(start, R.id.rb_tab_roomba, StartFragment.class);
	}

	@Test
	public void storeIconLoadsItsPageInTheWebView() {
		View shopping = tab(login(), R.id.rb_tab_shopping, ShoppingFragment.class);
		shopping.findViewById(R.id.image_tb).performClick();
		WebView web = (WebView) shopping.findViewById(R.id.webView_shopping);
		assertEquals("https://store-b.example/", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, shopping.findViewById(R.id.layout_tb).getVisibility());
	}

	@Test
	public void helpAndAccountOpenServiceQuestionsAndHistory() {
		StartActivity start = login();
		// Pairs of tab button and fragment class. The loop runs the same three row checks on both
		// tabs, since each tab has all three rows.
		Object[][] tabs = { { R.id.rb_tab_help, HelpFragment.class }, { R.id.rb_tab_account, AccuntFragment.class } };
		for (Object[] t : tabs) {
			@SuppressWarnings("unchecked")
			View v = tab(start, (Integer) t[0], (Class<? extends Fragment>) t[1]);
			CustomerServiceActivity service = tapOpens(v.findViewById(R.id.tv_customer_service), CustomerServiceActivity.class);
			assertEquals("http://www.vendor.example www.vendor.example", link(service, R.id.tv_url));
			assertEquals("tel:4000-000-000 4000-000-000", link(service, R.id.tv_phone));
			assertEquals("mailto:support@vendor.example support@vendor.example", link(service, R.id.tv_email));
			AskQuestionActivity faq = tapOpens(v.findViewById(R.id.tv_asked_quesiton), AskQuestionActivity.class);
			assertEquals(StringUtils.getString(R.string.ask_question_title), text(faq, R.id.tv_title));
			ChangeHistoryActivity history = tapOpens(v.findViewById(R.id.tv_change_history), ChangeHistoryActivity.class);
			assertEquals(StringUtils.getString(R.string.change_history_text), text(history, R.id.tv_text));
		}
	}

	@Test
	public void leavingRightAfterTappingAHelpOrAccountRowOpensNothing() {
		StartActivity start = login();
		tab(start, R.id.rb_tab_help, HelpFragment.class).findViewById(R.id.tv_customer_service).performClick();
		tab(start, R.id.rb_tab_account, AccuntFragment.class).findViewById(R.id.tv_customer_service).performClick();
		// The screen is destroyed before the delayed open can fire. Settling for 300 ms, longer
		// than the delay, then shows that the pending open was dropped rather than started late.
		controllerOf(start).pause().stop().destroy();
		settle(300);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
