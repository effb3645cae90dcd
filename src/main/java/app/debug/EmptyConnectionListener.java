/*
 * Gives a DeviceListener base whose touch and state-change callbacks both return false, so
 * subclasses need only implement onKey.
 */
package app.debug;

import app.device.ConnectionState;
import app.device.DeviceListener;

public abstract class EmptyConnectionListener implements DeviceListener {
    @Override
    public boolean onTouch(float x, float y, float width, float height, int action, int id, int count) {
        return false;
    }

    @Override
    public boolean onStateChanged(ConnectionState state) {
        return false;
    }

}
