/*
 * Builds the exit dialog AdlibDialogAd on a fresh activity for each test and reads its views by
 * position. Under the content view sits a background whose first child is the box: ad area, line,
 * text, line, then the button row. The tests cover the texts and colours, and the buttons with and
 * without a listener. The last test loads an ad through AdlibAdInterstitialPreRequest with the
 * e_client "DIA" and hands it to setData. It then checks that the ad shows above the text, loads
 * its image and records an impression.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentanix.adlib.dlg.AdlibDialogAd;
import com.rentanix.adlib.dlg.AdlibDialogAdListener;
import com.rentanix.adlib.platform.AdlibAdPlatform;
import com.rentanix.adlib.platform.interstitial.AdlibAdInterstitialPreRequest;
import com.rentanix.adlib.platform.interstitial.ads.AdlibAdInterstitialExchange;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 12: the exit dialog dlg.AdlibDialogAd. */
public class DialogAdTest extends SdkTestBase {

	/**
	 * This state set is passed to the colour and drawable state lookups to read the pressed look.
	 */
	private static final int[] PRESSED = {android.R.attr.state_pressed};

	private final List<String> clicks = new ArrayList<String>();
	private Activity activity;
	private AdlibDialogAd dialog;

	@Before
	public void createDialog() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dialog = new AdlibDialogAd(activity);
	}

	/** The dialog's box: ad area, line, text, line, buttons. */
	private ViewGroup box() {
		// The content view's first child is the dialog's background, and its first child is the
		// box.
		ViewGroup background = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return (ViewGroup) background.getChildAt(0);
	}

	private Button button(int i) {
		// The button row is the box's fifth child; index 0 is the left button and index 2 the
		// right one.
		return (Button) ((ViewGroup) box().getChildAt(4)).getChildAt(i);
	}

	@Test
	public void showsItsTextsAndColours() {
		dialog.setContentText("종료하시겠습니까?");
		dialog.setButtonText("취소", "종료");
		// The first colour fills the box's shape and the second is the pressed background of the
		// buttons.
		dialog.setBackgroundColor(0xFF202020, 0xFF606060);
		// The first colour is the normal text colour and the second the buttons' pressed text
		// colour.
		dialog.setTextColor(0xFFEEEEEE, 0xFFFF8800);
		dialog.setLineColor(0xFF00AA00);
		dialog.show();

		TextView text = (TextView) box().getChildAt(2);
		assertEquals("종료하시겠습니까?", text.getText().toString());
		assertEquals(0xFFEEEEEE, text.getCurrentTextColor());
		assertEquals(0xFF202020, ((ShapeDrawable) box().getBackground()).getPaint().getColor());
		assertEquals(0xFF00AA00, ((ColorDrawable) box().getChildAt(3).getBackground()).getColor());
		assertEquals("취소", button(0).getText().toString());
		assertEquals("종료", button(2).getText().toString());
		assertEquals(0xFFEEEEEE, button(2).getTextColors().getDefaultColor());
		assertEquals(0xFFFF8800, button(2).getTextColors().getColorForState(PRESSED, 0));
		StateListDrawable bg = (StateListDrawable) button(0).getBackground();
		assertEquals(0xFF606060, ((ShapeDrawable) bg.getStateDrawable(bg.findStateDrawableIndex(PRESSED))).getPaint().getColor());
	}

	@Test
	public void buttonsReachTheListener() {
		dialog.setAdlibDialogAdListener(new AdlibDialogAdListener() {
			public void onLeftClicked() {
				clicks.add("left");
			}

			public void onRightClicked() {
				clicks.add("right");
			}
		});
		dialog.show();
		button(0).performClick();
		// A left click reaches the listener and closes the dialog, so it is shown again before the
		// right click.
		assertFalse(dialog.isShowing());
		dialog.show();
		button(2).performClick();

		assertEquals(List.of("left", "right"), clicks);
		assertFalse(dialog.isShowing());
		// With a listener set, the right button only calls it and leaves the activity running.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void rightButtonWithoutListenerFinishesTheActivity() {
		dialog.show();
		button(2).performClick();

		assertFalse(dialog.isShowing());
		// Without a listener the right button closes the dialog and finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adGivenBySetDataIsShownAboveTheText() throws Exception {
		AdlibManagerBasic manager = new AdlibManagerBasic("testkey");
		manager.onCreate(activity);
		waitFor(() -> AdlibAdPlatform.getInstance().isInitializedConfig(activity, "testkey")
				&& AdlibAdPlatform.getInstance().getUDID() != null);
		List<JSONObject> loaded = new ArrayList<JSONObject>();
		// The pre-request posts a JSONObject with adMode and adData to the handler, and these are
		// passed unchanged to setData.
		new AdlibAdInterstitialPreRequest(activity, manager, true, false, false).query(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				loaded.add((JSONObject) msg.obj);
			}
		});
		waitFor(() -> !loaded.isEmpty());
		// The request made for the dialog is tagged with the e_client "DIA".
		assertEquals("DIA", server.lastParams("/smart").get("e_client"));

		dialog.setData(loaded.get(0).getInt("adMode"), loaded.get(0).get("adData"), "testkey");
		dialog.show();

		ViewGroup adArea = (ViewGroup) box().getChildAt(0);
		AdlibAdInterstitialExchange ad = (AdlibAdInterstitialExchange) adArea.getChildAt(0);
		// The line under the ad area is visible once an ad has been set.
		assertEquals(View.VISIBLE, box().getChildAt(1).getVisibility());
		ImageView image = (ImageView) ad.getChildAt(0);
		waitFor(() -> image.getDrawable() != null);
		// Loading the image and showing the ad lead to exactly one impression request.
		waitFor(() -> server.hits("/imp") == 1);
	}
}
