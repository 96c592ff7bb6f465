/*
 * Listens to sensor events and turns accelerometer and magnetometer readings into compass angles
 * sent to the server. The latest gravity reading is only stored; each magnetic reading triggers
 * the calculation, and it runs only once both readings exist and a rotation matrix can be built.
 */
package com.zalvalor.talisman.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.zalvalor.talisman.network.TalismanServer;

public class Sensors implements SensorEventListener {

	private float[] gravityVector;
	private float[] geomagneticVector;

	public Sensors() {
		this.gravityVector = null;
		this.geomagneticVector = null;
	}

	@Override
	public final void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			gravityVector = event.values;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			geomagneticVector = event.values;

			float[] rotationMatrix = new float[9];
			float[] inclinationMatrix = new float[9];

			// getRotationMatrix returns false when the device is in free fall or the readings are
			// unusable, and then nothing is sent.
			if (gravityVector != null && geomagneticVector != null && SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityVector, geomagneticVector)) {
				float[] orientation = new float[3];
				SensorManager.getOrientation(rotationMatrix, orientation);

				// Azimuth comes back in radians in the range -π to π; adding 180 after conversion
				// shifts it to 0–360, so -90° becomes 90.
				double angle = Math.toDegrees(orientation[0]);
				angle = angle + 180;

				// The roll angle gets the same +180 shift, so level (0°) is sent as 180.
				double angleX = Math.toDegrees(orientation[2]);
				angleX += 180;
				TalismanServer.INSTANCE.sendCompassEvent(angle, angleX);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
