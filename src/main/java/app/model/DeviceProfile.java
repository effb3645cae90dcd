/*
 * Wraps a Bluetooth device found by a scan, with the signal strength seen at that time and four
 * status flags that the rest of the app sets. The short name and the connect address are cut from
 * the device name on every call and never stored.
 */
package app.model;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned scanner device in the pairing list, with its connection and download flags. A name of
 * 12 or more characters carries the short device name followed by the 12 hex digits of the
 * address to connect to.
 */
public class DeviceProfile {
    private final BluetoothDevice device;
    private final int rssi;
    private boolean connected = false;
    private boolean bluetoothConnected = false;
    private boolean downloaded = false;
    private boolean ready = false;

    public DeviceProfile(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return device.getName();
    }

    /**
     * Drops the last 12 characters, so a 15-character name yields its first 3. A name under 12
     * characters throws StringIndexOutOfBoundsException, and a null name throws
     * NullPointerException.
     */
    public String getShortName() {
        String name = getName();
        return name.substring(0, name.length() - 12);
    }

    public String getEncodedAddress() {
        String name = getName();
        return name.substring(name.length() - 12);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setBluetoothConnected(boolean bluetoothConnected) {
        this.bluetoothConnected = bluetoothConnected;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }
}
