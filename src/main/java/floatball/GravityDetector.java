/*
 * Watches the gravity sensor for a flip from face up to face down. When the flip takes under two
 * seconds, it dismisses the hide-dialog trigger so the ball returns, and reports a click event.
 * init must run first to find the sensor; start registers the listener at UI rate and stop
 * unregisters it, and the registered flag keeps each from acting twice.
 */
package floatball;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.Logger;
import cn.m4399.operate.provider.DeviceManager;

public class GravityDetector implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Static, so once any instance finds a sensor, isAvailable reports true for all of them.
     */
    private static boolean available;

    private long lastTimestamp = 0;

    /**
     * Starts as true, so a face-down reading is ignored until a face-up one has been seen.
     */
    private boolean flipped = true;

    private boolean registered;

    public static boolean isAvailable() {
        return available;
    }

    public void start() {
        // While the hide state is active, the listener is removed instead of added.
        if (HideDialog.isHideActive()) {
            stop();
            return;
        }
        if (available && !registered) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            registered = true;
        }
    }

    public void init(Activity context) {
        final int type = Sensor.TYPE_GRAVITY;
        Logger.printError("Init, get sensor %s", type);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(type);
        if (sensor == null) {
            sensorManager = null;
            return;
        }
        available = true;
    }

    public void stop() {
        // Returns early when init found no sensor or nothing is registered.
        if (sensorManager == null || !registered) {
            return;
        }
        sensorManager.unregisterListener(this, sensor);
        registered = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // Z between +9.7 and +9.8 m/s² means the screen faces up. Each such reading refreshes
            // the timestamp, so the two seconds run from the last face-up reading.
            if (event.values[SensorManager.DATA_Z] > 9.7 && event.values[SensorManager.DATA_Z] < 9.8) {
                lastTimestamp = event.timestamp;
                if (flipped) {
                    flipped = false;
                }
            } else if (!flipped && event.values[SensorManager.DATA_Z] < -9.77 && event.values[SensorManager.DATA_Z] > -9.8) {
                flipped = true;
                // Timestamps are in nanoseconds; a flip within 2 seconds brings the hidden ball
                // back, unless the hide dialog is open.
                float second = (event.timestamp - lastTimestamp) * (1.0f / 1000000000.0f);
                // Example: a last face-up reading at 1.0e9 ns and a face-down reading at 2.5e9 ns
                // give 1.5 s, which passes this check.
                if (second < 2 && !DeviceManager
                        .getInstance()
                        .getNetworkSwitch()
                        .isPanelShown()) {
                    DeviceManager.getInstance().getNetworkSwitch().dismissTrigger(AssistController.Trigger.ASSIST_HIDE_DIALOG);
                    ClickEventReporter.reportEvent(144);
                }
            }
        }
    }
}
