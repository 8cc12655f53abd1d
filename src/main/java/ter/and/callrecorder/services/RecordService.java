package ter.and.callrecorder.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.sql.Timestamp;
import java.util.Date;

import ter.and.callrecorder.MainContentFragment;
import ter.and.callrecorder.R;
import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.utils.ShakeToRecordListener;

// ----------------------------------------------------------------------
public class RecordService extends Service
	implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener
{
	/**
	 * Records one call per service instance, filtered by the contact tables and preferences.
	 * Shake-to-record can still start a recording for a call that was filtered out.
	 */
	private static final String TAG = "CallRecorderService";

	public static final String DEFAULT_STORAGE_LOCATION = "/ter/callrecorder";

	private static final int RECORDING_NOTIFICATION_ID = 1;

	private MediaRecorder recorder = null;
	private ShakeToRecordListener shakeListener = null;
	private boolean isRecording = false;
	private String number;
	private File recording = null;
	private SharedPreferences prefs;
	private MySQLDataSource dataSource;

	// ----------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
	}
	/**
	 * isRecording is set before any filtering. Every later start request to this instance is
	 * therefore ignored, even when this one records nothing. A restart of the sticky service
	 * brings no intent and is ignored too, without setting it.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent == null) return;
		String p = intent.getStringExtra("phone");
		if (isRecording == false) {
			number = p;
			isRecording = true;
			Log.i(TAG, "RecordService2::onStartCommand called while isRecording:" + isRecording + " for phone:" + this.number);
			prefs = getSharedPreferences("voice_recorder_preference", MODE_PRIVATE);
			Boolean shouldRecord = prefs.getBoolean("PREF_RECORD_CALLS", true);
			boolean shake = prefs.getBoolean("PREF_SHAKE_TO_RECORD", false);

			Log.i(TAG, "SHOULD RECORD:" + shouldRecord + " SHAKE:" + shake);

			// With call recording off, only numbers listed in "default_contacts" are recorded.
			// With it on, numbers listed in "ignore" are skipped.
			if (shouldRecord == false) {
				Log.i("CallRecord", "RecordService::onStartCommand with PREF_RECORD_CALLS false, not recording");
				if (number != null && number.length() > 0) {
					boolean check = ifExistContact(this, "default_contacts", this.number);
					if (check == false) {
						// The shake listener is armed only for a skipped call with a known number.
						// A null or empty number returns with neither a recording nor a shake
						// listener.
						if (shake)	setShake();
						return;
					}
				} else {
					return;
				}
			} else {
				if (number != null && number.length() > 0) {
					boolean check = ifExistContact(this, "ignore", this.number);
					if (check) {
						if (shake)	setShake();
						return;
					}
				} else {
					return;
				}
			}
			// The stored source is shifted up by one unless it is VOICE_CALL, so a stored 1 is used
			// as 2. setShake applies the same shift.
			int audiosource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
			if (audiosource != MediaRecorder.AudioSource.VOICE_CALL) {
				++audiosource;
			}
			recordFile(number, audiosource, true);
		}
	}

	// ----------------------------------------------------------------------
	public void recordFile(String number, int audiosource, boolean first) {
		// A null output file leaves recorder null, so onDestroy skips the release and the finish
		// toast.
		recording = makeOutputFile(prefs);
		if (recording == null) {
			recorder = null;
		} else {
			if (prepareRecorder(audiosource)) {
				try {
					Log.d(TAG, "recorder.prepare() returned");
					recorder.start();
					isRecording = true;

					boolean notification = prefs.getBoolean("PREF_NOTIFICATION", true);
					Log.i(TAG, "recorder.start() returned with notification:" + notification);
					if (notification) {
						updateNotification(notification);
					}
				} catch (java.lang.Exception e) {
					recorder.release();
					recorder = null;
					// Retries once with VOICE_COMMUNICATION. first is false on the retry, so a second
					// failure ends with a toast instead of recursing again.
					if (first) {
						// try alternative source
						recordFile(number, MediaRecorder.AudioSource.VOICE_COMMUNICATION, false);
					} else {
						Toast t = Toast.makeText(
							getApplicationContext(),
							"CallRecorder was unable to start recording: "+e,
							Toast.LENGTH_LONG);
						t.show();
						Log.e(TAG, "RecordService::onStart caught unexpected exception", e);
					}
				}
			}
		}
	}

	/**
	 * The setters run in the order MediaRecorder requires: source, output format, encoder, file,
	 * then prepare.
	 */
	private boolean prepareRecorder(int audiosource) {
		boolean prepared = true;
		recorder = new MediaRecorder();

		int audioformat = prefs.getInt("PREF_AUDIO_FORMAT", MediaRecorder.OutputFormat.MPEG_4);
		Log.i(TAG,
			  "RecordService will config MediaRecorder with audiosource: "
			  +audiosource+" audioformat: "+audioformat);
		recorder.reset();
		recorder.setAudioSource(audiosource);
		Log.d(TAG, "set audiosource " + audiosource);
		// The stored value is a MediaRecorder.OutputFormat, the same one makeOutputFile names the
		// file by.
		recorder.setOutputFormat(audioformat);
		Log.d(TAG, "set output " + audioformat);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		Log.d(TAG, "set encoder default");
		recorder.setOutputFile(recording.getAbsolutePath());
		Log.d(TAG, "set file: " + recording);
		recorder.setOnInfoListener(this);
		recorder.setOnErrorListener(this);
		try {
			recorder.prepare();
		} catch (java.io.IOException e) {
			Log.e(TAG, "RecordService::onStart() IOException attempting recorder.prepare()\n");
			Toast t = Toast.makeText(getApplicationContext(), "CallRecorder was unable to start recording: "+e, Toast.LENGTH_LONG);
			t.show();
			// A failed prepare shows its own toast and returns false, so recordFile neither starts
			// nor tries another source.
			recorder.release();
			recorder = null;
			prepared = false;
		}
		return prepared;
	}

	// ----------------------------------------------------------------------
	private void setShake() {
		Log.i(TAG, "SET SHAKE");
		// Only one listener exists at a time. It is dropped on the first shake, so that listener
		// starts only one recording.
		if (shakeListener == null) {
			shakeListener = new ShakeToRecordListener(this, this.number);
			shakeListener.setOnShakeListener(new ShakeToRecordListener.OnShakeListener() {
				public void onShake(final String number) {
					isRecording = true;
					shakeListener.pause();
					shakeListener = null;
					int audiosource = prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_CALL);
					if (audiosource != MediaRecorder.AudioSource.VOICE_CALL)
						++audiosource;
					recordFile(number, audiosource, true);
				}
			});
			shakeListener.resume(2);
		}
	}

	// ----------------------------------------------------------------------
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shake listener is paused and dropped on every shutdown, whether or not a recording
		// started.
		if (shakeListener != null) {
			shakeListener.pause();
			shakeListener = null;
		}
		if (recorder != null) {
			Log.i(TAG, "RecordService::onDestroy calling recorder.release()");
			isRecording = false;
			recorder.release();
			Toast t = Toast.makeText(getApplicationContext(), "CallRecorder finished recording call to "+recording, Toast.LENGTH_LONG);
			t.show();
		}
		// Cancelled every time, even when no notification was posted.
		updateNotification(false);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return false;
	}

	@Override
	public void onRebind(Intent intent)
	{
	}

	private boolean ifExistContact(Context context, String table, String number) {
		// A new data source is opened and closed for each lookup, so nothing stays open between
		// calls.
		dataSource = new MySQLDataSource(context);
		dataSource.open();
		boolean check = dataSource.checkIfExists(table, number);
		dataSource.close();
		Log.i(TAG, "Context:"+context+" table:"+table+" number:"+number+" CHECK:"+check);
		return check;
	}


	// ----------------------------------------------------------------------
	private File makeOutputFile(SharedPreferences prefs)
	{
		// Make a destination directory under external storage.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath()
		+ DEFAULT_STORAGE_LOCATION;

		File dir = new File(path);
		if (!dir.exists()) {
			try {
				dir.mkdirs();
			} catch (java.lang.Exception e) {
				Log.e(TAG, "RecordService::makeOutputFile unable to create directory "+dir+": "+e);
				Toast.makeText(
					getApplicationContext(), "CallRecorder was unable to create the directory "+dir+" to store recordings: "+e,
					Toast.LENGTH_LONG).show();
				return null;
			}
		} else if (!dir.canWrite()) {
			Log.e(TAG, "RecordService::makeOutputFile does not have write permission for directory: "+dir);
			Toast.makeText(
				getApplicationContext(), "CallRecorder does not have write permission for the directory directory "+dir+" to store recordings",
				Toast.LENGTH_LONG).show();
			return null;
		}

		String prefix = "";
		Log.i(TAG, "FILE NuMBER:" + number);

		// Takes the _ID and display name of the first matching contact. With no match, the name
		// falls back to the number and the id stays empty.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		String name = "";
		String photo_id = "";
		ContentResolver contentResolver = this.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[]{BaseColumns._ID,ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				photo_id = contactLookup.getString(contactLookup.getColumnIndex(BaseColumns._ID));
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}
		if (name == null || name.equalsIgnoreCase("")) name = number;
		if (photo_id == null) photo_id = "";

		// In the timestamp text, '-', ':' and ' ' become '_' and everything from '.' on is cut,
		// giving yyyy_MM_dd_HH_mm_ss. The prefix is name-id-date, which is always at least the
		// three characters createTempFile requires.
		Date dt = new Date();
		String date = new Timestamp(dt.getTime()).toString();
		date = date.replaceAll("-", "_");
		date = date.replaceAll(":", "_");
		date = date.replaceAll(" ", "_");
		String[] time = date.split("\\.");
		date = time[0];
		prefix += name + "-" + photo_id + "-" + date;

		String suffix = "";
		int audioformat = prefs.getInt("PREF_AUDIO_FORMAT", MediaRecorder.OutputFormat.MPEG_4);
		// Formats other than these three get an empty suffix, so the file has no extension.
		switch (audioformat) {
		case MediaRecorder.OutputFormat.THREE_GPP:
			suffix = ".3gpp";
			break;
		case MediaRecorder.OutputFormat.MPEG_4:
			suffix = ".mpg";
			break;
		case MediaRecorder.OutputFormat.AMR_NB:
			suffix = ".amr";
			break;
		}

		File file;
		try {
			// createTempFile inserts generated digits between prefix and suffix, so two recordings
			// made in the same second get different names.
			file = File.createTempFile(prefix, suffix, dir);
		} catch (java.io.IOException e) {
			e.printStackTrace();
			Log.e(TAG, "RecordService::makeOutputFile unable to create temp file in "+dir+": "+e);
			Toast.makeText(
				getApplicationContext(),
				"CallRecorder was unable to create temp file in "+dir+": "+e,
				Toast.LENGTH_LONG).show();
				file = null;
		}

		return file;
	}

	// ----------------------------------------------------------------------
	private void updateNotification(Boolean status)
	{
		NotificationManager mNotificationManager =
		(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (status) {
			// Shows the stored source preference, not the shifted value passed to the recorder,
			// and uses a different default from onStart.
			CharSequence tickerText = "Recording call from channel " + prefs.getInt("PREF_AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_UPLINK);
			long when = System.currentTimeMillis();
			CharSequence contentTitle = "CallRecorder Status";
			CharSequence contentText = "Recording call from channel...";
			Intent notificationIntent = new Intent(this, MainContentFragment.class);

			PendingIntent contentIntent =
			PendingIntent.getActivity(this, 0, notificationIntent, 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setSmallIcon(R.drawable.rec);
			builder.setContentTitle(contentTitle);
			builder.setContentText(contentText);
			builder.setTicker(tickerText);
			builder.setWhen(when);
			builder.setShowWhen(true);
			builder.setContentIntent(contentIntent);

			mNotificationManager.notify(RECORDING_NOTIFICATION_ID, builder.build());

		} else {
			mNotificationManager.cancel(RECORDING_NOTIFICATION_ID);
		}
	}

	// ----------------------------------------------------------------------
	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		Log.i(TAG, "RecordService got MediaRecorder onInfo callback with"
			  + " what: " + what
			  + " extra: " + extra);
		// Only the flag is cleared here. Releasing the recorder is left to onDestroy.
		isRecording = false;
	}

	// ----------------------------------------------------------------------
	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
		Log.e(TAG,
			  "RecordService got MediaRecorder onError callback with"
			  +" what: "+what
			  +" extra: "+extra);
		isRecording = false;
		mr.release();
	}

}
