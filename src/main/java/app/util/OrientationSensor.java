/*
 * Derives a tilt angle in degrees from accelerometer readings and reports it to a HeadingListener.
 * Each reading is normalized and remapped from device axes to screen axes using the current
 * display rotation. The mode then reduces it to two components for atan2. The angle is smoothed
 * over time and delivered only if it has moved at least 0.5 degrees since the last delivered
 * value. start() and stop() register and unregister this listener with SensorManager.
 */
package app.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

public class OrientationSensor implements SensorEventListener {

    public static int MODE_X_FROM_Y = 1;
    public static int MODE_NONE = 2;
    public static int MODE_Z_FROM_X = 3;
    /**
     * Any value other than the three MODE_ constants makes computeHeading zero both x and z, so
     * atan2(0, 0) gives a heading of 0.
     */
    private int mode;
    /**
     * Expected to be a Surface.ROTATION_ value; anything else makes computeHeading throw
     * IllegalStateException on the next sensor event.
     */
    private int rotation;
    private SensorManager sensorManager;
    private Sensor sensor;
    private HeadingListener listener;
    private double smoothedHeading;
    private long lastTimeMillis;
    private double lastHeading;

    public OrientationSensor(Context context, int mode, int rotation) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.mode = mode;
        this.rotation = rotation;
    }

    private float computeHeading(float[] values) {
        // copy values to prevent in-place changes
        values = values.clone();
        // normalize input to a unit vector
        double norm_length = Math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2]);
        values[0] /= norm_length;
        values[1] /= norm_length;
        values[2] /= norm_length;

        float x, y, z;
        if (rotation == Surface.ROTATION_0) { // portrait
            x = values[0];
            y = values[1];
            z = values[2];
        } else if (rotation == Surface.ROTATION_90) { // landscape
            x = -values[1];
            y = values[0];
            z = values[2];
        } else if (rotation == Surface.ROTATION_180) { // reverse portrait
            x = -values[0];
            y = -values[1];
            z = values[2];
        } else if (rotation == Surface.ROTATION_270) { // reverse landscape
            x = values[1];
            y = -values[0];
            z = values[2];
        } else {
            throw new IllegalStateException("Unknown rotation: " + rotation);
        }

        // MODE_X_FROM_Y turns the angle into atan2(y, z), while MODE_NONE keeps atan2(x, z).
        if (mode == MODE_X_FROM_Y) {
            x = y;
        } else if (mode != MODE_NONE) {
            if (mode == MODE_Z_FROM_X) {
                z = y;
            } else {
                z = 0.0f;
                x = 0.0f;
            }
        }

        float orientation = (float) Math.toDegrees(Math.atan2(x, z));
        return orientation;
    }

    // this also smoothly averages the input value over time
    private double smoothHeading(double newHeading) {
        double smoothFactor = 0.66;
        long dt = System.currentTimeMillis() - lastTimeMillis;
        // dt is capped at 250 ms, so the factor runs from 0 to 1. A 125 ms gap gives 0.5^0.66,
        // about 0.63, so the new reading weighs about 63% and the old 37%. On the first call
        // lastTimeMillis is 0, so the factor is 1 and the result jumps straight to the reading.
        int dt_millis = (int) Math.min(dt, 250);
        // higher dt_millis -> heading changes more -> more current, less smooth
        double factorByMillis = Math.pow(((double) dt_millis) / ((double) 250), smoothFactor);
        // The blend goes the short way round, so 179 and -179 give about 180, not 0; the result is
        // kept in -180..180.
        newHeading = smoothedHeading + Math.IEEEremainder(newHeading - smoothedHeading, 360);
        smoothedHeading = Math.IEEEremainder(factorByMillis * newHeading + (1 - factorByMillis) * smoothedHeading, 360);
        lastTimeMillis = System.currentTimeMillis();
        return smoothedHeading;
    }

    public void setListener(HeadingListener listener) {
        this.listener = listener;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void start() {
        // The fastest sensor rate means frequent events, which the smoothing and the 0.5-degree
        // threshold keep from flooding the listener.
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            double heading = computeHeading(event.values);
            heading = smoothHeading(heading);
            // lastHeading changes only when a change passes the threshold, so a slow drift is
            // still reported once it totals 0.5 degrees from the last reported value.
            if (Math.abs(lastHeading - heading) < 0.5) {
                // don't notify listener if change is below 0.5 degrees
                return;
            }
            if (listener != null) {
                listener.onHeadingChanged(heading);
            }
            lastHeading = heading;
        }
    }

    public interface HeadingListener {
        void onHeadingChanged(double heading);
    }


}
