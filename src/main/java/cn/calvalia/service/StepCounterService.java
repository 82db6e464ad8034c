/*
 * Started-only service that, for its lifetime, feeds accelerometer events to a fresh StepDetector.
 * The step total lives in StepDetector's static field, so it survives a restart of this service
 * within the same process.
 */
package cn.calvalia.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.IBinder;

import cn.calvalia.listener.StepDetector;

/**
 * 计步服务: 运行期间把StepDetector注册到加速度传感器上
 */
public class StepCounterService extends Service {

	private SensorManager sensorManager;
	private StepDetector detector;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service has to be started instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		detector = new StepDetector();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Without an accelerometer nothing is registered and no steps are counted.
		if (sensor != null) {
			sensorManager.registerListener(detector, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void onDestroy() {
		sensorManager.unregisterListener(detector);
		super.onDestroy();
	}
}
