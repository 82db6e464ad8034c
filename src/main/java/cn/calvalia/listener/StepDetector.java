/*
 * Counts steps from accelerometer samples. The magnitude of each sample is compared with the
 * previous one to find a local peak. A peak above the threshold that comes at least 250 ms after
 * the last step adds one to the static counter.
 */
package cn.calvalia.listener;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * 计步: 加速度合值每出现一个高于阈值的波峰记一步，两步之间至少间隔MIN_INTERVAL_NS
 */
public class StepDetector implements SensorEventListener {

	// 累计步数
	public static volatile int CURRENT_SETP = 0;

	// 波峰阈值(m/s²)，静止时约为重力9.8
	private static final float PEAK_THRESHOLD = 11.5f;
	// 两步最短间隔 250ms(事件时间戳单位为纳秒)
	private static final long MIN_INTERVAL_NS = 250000000L;

	private float lastMagnitude;
	private boolean rising;
	/**
	 * Starts one interval in the past, so a peak at timestamp 0 can already count.
	 */
	private long lastStepTime = -MIN_INTERVAL_NS;

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		float magnitude = (float) Math.sqrt(x * x + y * y + z * z);

		// Example: for magnitudes 9.8, 12.0, 10.5, the value 12.0 sets rising and 10.5 falls after
		// a rise, so 12.0 is a peak above 11.5. It counts if 250 ms have passed, measured at the
		// falling sample's timestamp.
		if (magnitude < lastMagnitude && rising) {
			// 上一个值是波峰
			if (lastMagnitude > PEAK_THRESHOLD
					&& event.timestamp - lastStepTime >= MIN_INTERVAL_NS) {
				CURRENT_SETP++;
				lastStepTime = event.timestamp;
			}
			rising = false;
		} else if (magnitude > lastMagnitude) {
			rising = true;
		}
		lastMagnitude = magnitude;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
