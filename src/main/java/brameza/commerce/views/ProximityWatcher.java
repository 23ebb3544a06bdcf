/*
 * A process-wide singleton that forwards near proximity readings to one callback. startWatching
 * looks up the default proximity sensor and registers this listener, and stopWatching unregisters
 * it. The callback can be swapped at any time and is checked on every event.
 */
package brameza.commerce.views;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Watches the proximity sensor while the payment code shows: something coming near the screen
 * (another device held over it) is told to the callback, which shows the security notice.
 */
public class ProximityWatcher implements SensorEventListener {

    public interface WatcherCallback {
        void onProximity(String info);
    }

    /**
     * There is one instance per process, built from the application context so it keeps no
     * activity alive.
     */
    private static ProximityWatcher instance;

    private final SensorManager sensorManager;
    private WatcherCallback callback;
    /**
     * This is set by startWatching and stays null on a device with no proximity sensor. That both
     * skips registration and silences onSensorChanged.
     */
    private Sensor sensor;

    private ProximityWatcher(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized ProximityWatcher getInstance(Context context) {
        if (instance == null) {
            instance = new ProximityWatcher(context.getApplicationContext());
        }
        return instance;
    }

    public void setWatcherCallback(WatcherCallback callback) {
        this.callback = callback;
    }

    /**
     * Each call looks the sensor up again; on a device without one nothing is registered and the
     * callback never fires.
     */
    public void startWatching() {
        sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopWatching() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading strictly below the maximum range counts as near. For example, a sensor that
        // reports only 0 or its maximum of 5.0 calls back "near:0.0" for 0, and stays silent for
        // 5.0.
        if (event.values.length > 0 && sensor != null && event.values[0] < sensor.getMaximumRange() && callback != null) {
            callback.onProximity("near:" + event.values[0]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
