/*
 * Accelerometer listener, registered by resume and unregistered by pause. Each reading is scaled
 * to g and weak readings are dropped. Peaks within 300 ms of the last counted one merge into it,
 * and after 3 s of quiet the count restarts. With PREF_SHAKE_COUNT 3, peaks at 0 s, 0.1 s, 0.5 s
 * and 1.0 s count as 1, ignored, 2 and 3, and the last one calls onShake.
 */
package ter.and.callrecorder.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Counts shakes of the phone and calls onShake once PREF_SHAKE_COUNT of them have been counted.
 */
public class ShakeToRecordListener implements SensorEventListener {

	/** Acceleration, in g, that counts as a shake. */
	private static final float SHAKE_THRESHOLD = 2.5f;
	/** Movements closer together than this belong to the same shake. */
	private static final long SHAKE_GAP_NS = 300000000L;
	/** After this long without a shake the count starts again. */
	private static final long SHAKE_RESET_NS = 3000000000L;

	public interface OnShakeListener {
		void onShake(String number);
	}

	private final SensorManager sensorManager;
	private final String number;
	private final int shakesNeeded;
	private OnShakeListener listener;
	private int shakes = 0;
	private long lastShake = 0;

	public ShakeToRecordListener(Context context, String number) {
		this.number = number;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Read once here, so a changed setting needs a new listener; a value of 1 or less fires on
		// every shake.
		shakesNeeded = context.getSharedPreferences("voice_recorder_preference", Context.MODE_PRIVATE)
				.getInt("PREF_SHAKE_COUNT", 3);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		this.listener = listener;
	}

	public void resume(int rate) {
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rate);
	}

	public void pause() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// The magnitude includes gravity, so a phone at rest reads about 1 g.
		if (Math.sqrt(x * x + y * y + z * z) < SHAKE_THRESHOLD)
			return;
		if (event.timestamp - lastShake < SHAKE_GAP_NS && shakes > 0)
			return;
		if (event.timestamp - lastShake > SHAKE_RESET_NS)
			shakes = 0;
		lastShake = event.timestamp;
		if (++shakes >= shakesNeeded) {
			// Zeroing here also lifts the 300 ms merge, which applies only while shakes is above
			// zero.
			shakes = 0;
			if (listener != null)
				listener.onShake(number);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
