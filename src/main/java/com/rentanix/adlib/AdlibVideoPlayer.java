/*
 * Fills the screen with a centered VideoView that plays the URI from extra "URL" right away. On
 * completion it opens extra "RETURN" with an ACTION_VIEW intent when that is non-empty, then
 * finishes either way.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * Plays the video of extra "URL". When it ends, the page of extra "RETURN" (empty when there is
 * none) is opened and the player closes.
 */
public class AdlibVideoPlayer extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String returnUrl = getIntent().getStringExtra("RETURN");

		FrameLayout layout = new FrameLayout(this);
		VideoView videoView = new VideoView(this);
		layout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// A null and an empty RETURN both mean there is no page to open.
				if (returnUrl != null && !returnUrl.equals("")) {
					try {
						// A failed start, for example no app that can handle the URI, is ignored
						// so the player still closes.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(returnUrl)));
					} catch (Exception e) {
					}
				}
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("URL")));
		videoView.start();
	}
}
