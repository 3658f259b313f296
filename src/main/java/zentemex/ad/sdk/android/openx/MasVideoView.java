/*
 * Plays a video full-screen from the "movieUrl" string extra of the launching intent. onCreate
 * nests a black vertical layout in a frame layout, adds a VideoView with a MediaController, and
 * starts playback at once. Pausing finishes the activity, so leaving the screen ends playback
 * instead of resuming it later.
 */
package zentemex.ad.sdk.android.openx;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

public class MasVideoView extends Activity {

	private String videoUrl;
	private VideoView videoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		videoUrl = intent.getStringExtra("movieUrl");

		FrameLayout fl = new FrameLayout(this);

		// requestWindowFeature must run before setContentView, or Android throws an exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(fl);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundColor(Color.BLACK);
		ll.setGravity(Gravity.CENTER_HORIZONTAL);

		videoView = new VideoView(this);
		MediaController mc = new MediaController(this);
		videoView.setMediaController(mc);

		LinearLayout.LayoutParams playerParam = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		playerParam.gravity = Gravity.CENTER;
		int orientation = getResources().getConfiguration().orientation;
		// Only in portrait does the player get a 50-pixel top margin; landscape fills from the top
		// edge.
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			playerParam.topMargin = 50;
		}
		ll.addView(videoView, playerParam);

		// Uri.parse throws NullPointerException when the intent carried no movieUrl extra.
		videoView.setVideoURI(Uri.parse(videoUrl));
		videoView.setOnCompletionListener(new OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Completion only logs, so the activity stays open after the video ends.
				Log.d("debug", "VideoonCompletion");
			}
		});

		videoView.start();

		fl.addView(ll);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
}
