/*
 * Plays the file named by the static VideoName, found in the parent of the app's files directory,
 * in a full-screen VideoView; when playback completes it sets result code 99 and finishes.
 */
package cn.norviren.sango;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.VideoView;

import java.io.File;

public class AntsVideo extends Activity {

	/**
	 * Read only in onCreate, so it must be set before this activity starts.
	 */
	static String VideoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		// Sanguo copied the video into the app data directory
		String path = new File(getFilesDir().getParentFile(), VideoName).getAbsolutePath();
		Log.e("AntsVideo", "play " + path);
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				setResult(99);
				finish();
			}
		});
		videoView.setVideoPath(path);
		videoView.start();
	}
}
