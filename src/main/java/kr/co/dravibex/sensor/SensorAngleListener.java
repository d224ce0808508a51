/*
 * Converts orientation or rotation-vector sensor events into a "yaw,pitch,roll" string passed to a
 * callback. The constructor picks the sensor type from the mode string and keeps the default
 * sensor if the device has one. The class never registers itself, so sensorManager and sensor are
 * public for the caller to register with. onSensorChanged scales or wraps the three angles
 * according to the mode.
 */
package kr.co.dravibex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

// 방향 센서 또는 회전 벡터 센서 값을 각도 문자열로 변환해 전달
public final class SensorAngleListener implements SensorEventListener
{
	private String mode = "ORIENTATION"; // 또는 "ROTATION_VECTOR"
	private SensorDataCallback cb = null;
	
	public SensorManager sensorManager;
	public Sensor sensor;
	
	private float[] angles = new float[3];
	private float[] rotationMatrix = new float[16];
	
	
	final class AngleValues
	{
		public float yaw = 0f;
		public float pitch = 0f;
		public float roll = 0f;
		
		public AngleValues()
		{
			
		}
		
		public String toString()
		{
			return yaw+","+pitch+","+roll;
		}
	}
	
	public SensorAngleListener(Context c, String mode, SensorDataCallback cb)
	{
		this.cb = cb;
		this.mode = mode;
		
		int sensorType;
		
		// Any mode other than "ORIENTATION" selects the rotation vector sensor. onSensorChanged,
		// however, handles only the two exact strings, so any other mode sends "0.0,0.0,0.0".
		if ( this.mode.equals("ORIENTATION") )
			sensorType = Sensor.TYPE_ORIENTATION;
		else
			sensorType = Sensor.TYPE_ROTATION_VECTOR;
		
		this.sensorManager = (SensorManager) c.getSystemService(Context.SENSOR_SERVICE);
		
		// sensor stays null when the device lacks that sensor type.
		if ( this.sensorManager.getDefaultSensor(sensorType) != null )
		{
			this.sensor = this.sensorManager.getDefaultSensor(sensorType);
		}
	}

	public final void onSensorChanged(SensorEvent event)
	{
		AngleValues v = new AngleValues();
		
		if ( mode.equals("ORIENTATION") )
		{
			// Each value is truncated to whole degrees, divided by its range and cut to two
			// decimals. For example, values[1]=30 gives 30/90=0.333, then 0.33, and is sent as
			// -0.33.
			v.yaw = ((int)((int)event.values[2]/180.0f*100))/100.0f;
			v.pitch = ((int)((int)event.values[1]/90.0f*100))/100.0f*-1.0f;
			v.roll = ((int)((int)event.values[0]/360.0f*100))/100.0f;
		}
		else if ( mode.equals("ROTATION_VECTOR") )
		{
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
	        // getOrientation returns radians in -π..π. Adding 360 to the degrees and taking %360
	        // maps them to 0..360, so -90 becomes 270.
	        v.yaw = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, angles)[0])+360)%360;
	        v.pitch = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, angles)[1])+360)%360;
	        v.roll = (float) (Math.toDegrees(SensorManager.getOrientation(rotationMatrix, angles)[2])+360)%360;
		}

		if ( this.cb != null )
			this.cb.onSensorData(mode, v.toString());
	}

	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		
	}
	
}
