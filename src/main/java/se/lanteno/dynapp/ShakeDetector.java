/*
 * Watches the accelerometer and calls the listener when the sum of the three axis readings changes
 * fast enough. Registering and unregistering with SensorManager run on short-lived threads that
 * lock the detector. Each thread rechecks the volatile listening flag, so a stop issued before a
 * pending start's thread runs keeps the sensor unregistered.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {
	
	public interface ShakeListener {
		public void onShake();
	}

	private Context context;
	
	private long lastTime = 0;
	private float lastX, lastY, lastZ;
	private ShakeListener listener = null;
	private volatile boolean listening = false;
	
	public ShakeDetector(Context context) {
		this.context = context;
	}
	
	public void setShakeListener(ShakeListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long curTime = System.currentTimeMillis();
			// Samples at most once per 100 ms. On the first sample lastTime is 0, so diffTime is
			// huge and the computed speed stays near zero.
			if(curTime - lastTime > 100) { // every 100 ms
				long diffTime = (curTime - lastTime);
				lastTime = curTime;
				
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				
				// Example: a summed change of 45 over 101 ms gives 45 / 101 * 10000 ≈ 4455, which
				// is above 4000 and fires onShake; a change of 40 over the same time gives about
				// 3960 and does not.
				float speed = Math.abs(x + y + z - lastX - lastY - lastZ) / diffTime * 10000;
				if(speed > 4000 && listener != null)
					listener.onShake();
				
				lastX = x;
				lastY = y;
				lastZ = z;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
	
	public void startListening() {
		listening = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(ShakeDetector.this) {
				SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			    Sensor s = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			    if(s != null && listening)
			    	sensorMgr.registerListener(ShakeDetector.this, s, SensorManager.SENSOR_DELAY_GAME);
				}
			}
		}).start();
	}
	
	public void stopListening() {
		listening = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized(ShakeDetector.this) {
				SensorManager sensorMgr = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
			    if(!listening)
			    	sensorMgr.unregisterListener(ShakeDetector.this);
				}
			}
		}).start();
	}

}
