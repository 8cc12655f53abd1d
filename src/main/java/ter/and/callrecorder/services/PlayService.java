/*
 * Started service holding one MediaPlayer. Each start releases the previous player, then prepares
 * the file synchronously and plays it. Completion or a failure stops the service, and onDestroy
 * releases the player.
 */
package ter.and.callrecorder.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

/**
 * Plays the recording named by the "filename" extra, a path relative to external storage. Stopping
 * the service ends the playback.
 */
public class PlayService extends Service implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "PlayService";

	private MediaPlayer player = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		release();
		// The extra is appended directly to the storage root, so it must begin with a separator;
		// for example "/rec/a.amr" becomes "<root>/rec/a.amr".
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + intent.getStringExtra("filename");
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
			Log.i(TAG, "playing " + path);
		} catch (Exception e) {
			Log.e(TAG, "unable to play " + path, e);
			stopSelf();
		}
		// The system does not restart the service after killing it, so a playback is never resumed
		// on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
