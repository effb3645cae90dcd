/*
 * Holds app-wide UI and device state in one lazily created object: the registered device
 * listeners, the camera listener, the screen mode, the Bluetooth controller and several flags.
 * isIdle combines four of those flags to report whether no diagnosis, preview, result view or
 * connect scenario is active.
 */
package app.debug;

import app.device.DeviceListener;

import com.torrilor.hairapp.util.AppLog;

import java.util.ArrayList;

public class ScreenState {
    private static ScreenState instance;

    private DeviceListener cameraListener = null;
    /**
     * Ordered newest first, because addListener inserts at index 0.
     */
    private ArrayList<DeviceListener> listeners = new ArrayList<>();
    private DeviceListener deviceListener;

    private ScreenMode screenMode;
    private BluetoothUartController bluetoothController;

    private boolean connectScenario = false;
    /**
     * These two flags are static, so they belong to the class rather than the instance;
     * getInstance resets both to false when it first creates the instance.
     */
    private static Boolean hydrationDiagnosing = false;
    private static Boolean previewVisible = false;
    private boolean resultView = false;
    private boolean measuring = false;

    public static ScreenState getInstance() {
        if (instance == null) {
            instance = new ScreenState();
            previewVisible = hydrationDiagnosing = false;

        }
        return instance;
    }

    public ScreenMode getScreenMode() {
        return screenMode;
    }

    public BluetoothUartController getBluetoothController() {
        return bluetoothController;
    }

    public void setBluetoothController(BluetoothUartController bluetoothController) {
        this.bluetoothController = bluetoothController;
    }

    public DeviceListener getCameraListener() {
        return cameraListener;
    }

    /**
     * Returns the list itself, so callers see later additions and removals.
     */
    public ArrayList<DeviceListener> getListeners() {
        return listeners;
    }

    public boolean isConnectScenario() {
        return connectScenario;
    }

    public boolean isMeasuring() {
        return measuring;
    }

    public boolean isHydrationDiagnosing() {
        return hydrationDiagnosing;
    }

    /**
     * Logs each flag under the tag KEY, then returns true only when all four flags are false;
     * measuring is not part of the check.
     */
    public boolean isIdle() {

        AppLog.d("KEY", "isHydrationDiagnosising() : " + isHydrationDiagnosing());
        AppLog.d("KEY", "isPreviewVisible() : " + isPreviewVisible());
        AppLog.d("KEY", "isResultView() : " + isResultView());
        AppLog.d("KEY", "isConnectScenario() : " + isConnectScenario());


        return !isHydrationDiagnosing() && !isPreviewVisible() && !isResultView() && !isConnectScenario();
    }

    public boolean isPreviewVisible() {
        return previewVisible;
    }

    public boolean isResultView() {
        return resultView;
    }

    public void removeListener(DeviceListener listener) {
        // Returns early when the listener is absent. remove drops only the first matching entry,
        // so a listener added twice stays registered once.
        if (listeners.contains(listener) == false) return;
        listeners.remove(listener);
    }

    public void setScreenMode(ScreenMode screenMode) {

        this.screenMode = screenMode;
    }

    public void setCameraListener(DeviceListener cameraListener) {
        AppLog.d("AP", "setCameraListener, instance : " + cameraListener);
        this.cameraListener = cameraListener;
    }

    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    public void addListener(DeviceListener listener) {
        // Inserting at index 0 puts the latest listener first, so callers that iterate
        // getListeners in order reach it before older ones.
        listeners.add(0, listener);
    }
}
