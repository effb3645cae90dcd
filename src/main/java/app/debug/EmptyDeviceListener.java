/*
 * Gives a DeviceListener base whose touch and key callbacks both return false, so subclasses need
 * only implement onStateChanged.
 */
package app.debug;

import app.device.DeviceListener;
import app.device.KeyId;
import app.device.KeyState;

public abstract class EmptyDeviceListener implements DeviceListener {
    @Override
    public boolean onTouch(float x, float y, float width, float height, int action, int id, int count) {
        return false;
    }

    @Override
    public boolean onKey(KeyId keyId, KeyState keyState) {
        return false;
    }

}
