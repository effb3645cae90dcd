/*
 * Lists Bluetooth LE devices in a dialog-sized window and lets the user connect to one or
 * disconnect it. onCreate sizes the window, binds the adapter to the shared devices list and calls
 * refreshDevices, which puts back the connected device and starts a 20 s scan whose callback
 * appends filtered results on the UI thread. Tapping a row runs ConnectTask off the UI thread. The
 * state listener registered in onResume then routes a Bluetooth connection to onBluetoothConnected
 * and any other state to onDisconnected. The scanning flag is shared by startScan, stopScan and
 * the scan callback.
 */
package com.talvatia.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import app.debug.BluetoothUartController;
import app.debug.DebugHelper;
import app.debug.EmptyDeviceListener;
import app.debug.ScreenState;
import app.device.ConnectionState;

import com.talvatia.uart.DialogManager;
import com.talvatia.uart.UartService;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ToastHelper;

import java.util.ArrayList;
import java.util.List;

import ui.adapter.DeviceListAdapter;
import app.model.DeviceProfile;

public class BluetoothActivity extends BaseConnectActivity {

	/**
	 * Stays null until refreshDevices fetches it, and startScan and stopScan do nothing while it
	 * is null.
	 */
	private BluetoothAdapter bluetoothAdapter = null;

	private Context context;
	private DeviceListAdapter deviceAdapter;
	private ImageView refreshButton;
	/**
	 * Backs the adapter, so it changes only on the UI thread; a clicked row's tag is read as an
	 * index into it.
	 */
	private List<DeviceProfile> devices;
	private ListView deviceList;

	// scanning callback
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

			// Drops results that arrive after stopScan has cleared the flag.
			if (!scanning) {
				return;
			}
			// The callback runs on a binder thread: the list the adapter shows changes on the UI
			// thread only.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					addScannedDevice(device, rssi);
				}
			});
		}
	};
	/**
	 * Set only in startScan, after the adapter and button checks pass, and cleared only in
	 * stopScan.
	 */
	private boolean scanning = false;
	/**
	 * Built while the activity is constructed, so the delayed stop in scanDevices runs on the main
	 * thread.
	 */
	private Handler handler = new Handler();

	private void stopScan() {

		if (false == scanning)
			return;

		final View refreshBtn = findViewById(R.id.btn_refresh);
		if (null == bluetoothAdapter)
			return;

		if (refreshBtn == null) {
			return;
		}

		scanning = false;
		AppLog.d("BL", "stop scan");

		// stopLeScan is given the same callback instance that startLeScan registered.
		bluetoothAdapter.stopLeScan(scanCallback);

		Animation animation = refreshBtn.getAnimation();
		if (animation != null) {
			animation.cancel();
		}

		refreshBtn.setAnimation(null);
	}

	/**
	 * Only named devices whose uppercased name starts with ABS, API or ASC are listed, once per
	 * MAC address. Runs on the UI thread.
	 */
	private void addScannedDevice(BluetoothDevice device, int rssi) {
		String name;

		if (device == null)
			return;

		name = device.getName();
		if (TextUtils.isEmpty(name)) {
			return;
		}
		name = name.toUpperCase();

		// For example "api-07" becomes "API-07" and is kept, while "Sensor" is dropped.
		if (!(name.startsWith("ABS") || name.startsWith("API") || name.startsWith("ASC"))) {
			return;
		}

		boolean deviceFound = false;

		// Rows are matched by MAC address, so a repeat result keeps the first entry and its first
		// RSSI.
		for (DeviceProfile listDevice : devices) {
			if (listDevice.getDevice().getAddress().equals(device.getAddress())) {
				deviceFound = true;
				break;
			}
		}

		AppLog.d("BL", "device : " + device.getName() + ", rssi : " + rssi + ", deviceFOund : " + deviceFound);

		if (deviceFound == false) {
			DeviceProfile deviceProfile = new DeviceProfile(device, rssi);

			devices.add(deviceProfile);

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					deviceAdapter.notifyDataSetChanged();
				}
			});

		}
	}

	private void loadConnectedDevice() {
		// Clearing first means each refresh starts from at most the connected device, and the new
		// scan adds the rest.
		devices.clear();
		BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();
		BluetoothManager bm = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothDevice current = controller.getConnectedDevice();

		if (null != current) {
			AppLog.d("BL", "state : " + bm.getConnectionState(current, BluetoothProfile.GATT));

			// The RSSI is 0 because this entry comes from the controller, not from a scan.
			DeviceProfile currentDevice = new DeviceProfile(current, 0);
			currentDevice.setConnected(true);
			// 블루투스로 접속한 생태.
			currentDevice.setBluetoothConnected(true);

			devices.add(currentDevice);
		}
	}

	private boolean isConnected(DeviceProfile device) {
		BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();
		BluetoothDevice current = controller.getConnectedDevice();
		AppLog.d("BL", "isConnectedBluetooth, current : " + current);
		// A device counts as connected only if its MAC address equals the controller's connected
		// device.
		return current != null && device.getDevice().getAddress().equals(current.getAddress());
	}

	private void scanDevices(boolean enable) {
		// Stops any running scan first, so the same callback is never started twice.
		stopScan();
		if (enable) {
			// Each scan stops on its own after 20 s (1000 * 20 ms); an earlier scan's stop is
			// dropped.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					stopScan();
				}
			}, 1000 * 20);

			startScan();
		}
	}

	private void refreshDevices() {
		loadConnectedDevice();
		deviceAdapter.notifyDataSetChanged();

		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is fetched again on each refresh, before the scan needs it.
		bluetoothAdapter = bluetoothManager.getAdapter();

		scanDevices(true);
	}

	private void startScan() {

		View refreshBtn = findViewById(R.id.btn_refresh);

		if (null == bluetoothAdapter)
			return;

		if (refreshBtn == null) {
			return;
		}

		// The flag is set before startLeScan so that results from the first callbacks are not
		// dropped.
		scanning = true;

		AppLog.d("BL", "start scan");

		bluetoothAdapter.startLeScan(scanCallback);

		// Spins the refresh button about its centre, one turn per second, repeating until
		// stopScan cancels it.
		RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(1000l);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setRepeatMode(Animation.RESTART);
		refreshBtn.startAnimation(anim);
	}

	@Override
	public void registerCameraListener() {

		ScreenState.getInstance().setCameraListener(new EmptyDeviceListener() {

			@Override
			public boolean onStateChanged(final ConnectionState state) {
				AppLog.d("AP", "bluetoothactivity, state : " + state);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						// Every state other than CONNECTION_STATE_BLUETOOTH is handled as a
						// disconnect.
						switch (state) {
							case CONNECTION_STATE_BLUETOOTH:
								onBluetoothConnected();
								break;
							default:
								onDisconnected(false);
								break;
						}

					}
				});
				return false;
			}
		});

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// A window feature must be requested before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bluetooth);

		final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = windowManager.getDefaultDisplay();

		int width;
		int height;

		// Small screens use the full display; otherwise, for example, a 1920x1200 display gives a
		// 1344x1080 window (70 % and 90 %).
		if (isSmallScreenDevice()) {
			width = display.getWidth();
			height = display.getHeight();
		} else {
			width = (int) (display.getWidth() * 0.7);
			height = (int) (display.getHeight() * 0.9);
		}

		getWindow().getAttributes().width = width;
		getWindow().getAttributes().height = height;

		this.context = this;
		this.devices = new ArrayList<DeviceProfile>();
		// One listener serves the list rows and both buttons and tells them apart by view id.
		deviceAdapter = new DeviceListAdapter(context, devices, clickListener);

		deviceList = (ListView) findViewById(R.id.lv_bluetooth);
		refreshButton = (ImageView) findViewById(R.id.btn_refresh);

		deviceList.setAdapter(deviceAdapter);

		// set listener.
		refreshButton.setOnClickListener(clickListener);
		findViewById(R.id.btn_cancel).setOnClickListener(clickListener);

		// The first scan starts as soon as the activity is created.
		refreshDevices();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// If the delayed stop fires after this, stopScan returns early because scanning is already
		// false.
		stopScan();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered again on each resume, so connection events reach this screen
		// while it is visible.
		registerCameraListener();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			DebugHelper.logClick(v);

			BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();

			switch (v.getId()) {
				case R.id.btn_cancel:
					BluetoothActivity.this.finish();
					break;
				case R.id.ll_bluetooth:
					// Stops scanning before connecting.
					stopScan();

					AppLog.d("BL", "click? v : " + v + ", tag : " + v.getTag());

					int position = (Integer) v.getTag();
					final DeviceProfile selectedDevice = devices.get(position);
					BluetoothDevice currentDevice = controller.getConnectedDevice();

					// Returns before connecting or disconnecting when no profile is stored at that
					// index.
					if (null == selectedDevice) {
						return;
					}

					// An unconnected device is connected; the else branch disconnects the selected
					// device if it is the current one.
					if (!isConnected(selectedDevice)) {
						class ConnectTask extends AsyncTask<Object, Object, Boolean> {
							private String deviceName = null;
							private String deviceAddress = null;

							@Override
							protected void onPreExecute() {
								// The dialog is kept in DialogManager so that onPostExecute on
								// failure, or onDisconnected, can dismiss it.
								ProgressDialog dialog = ProgressDialog.show(BluetoothActivity.this, null, getString(R.string.initializing));
								DialogManager.getInstance().setDialog(dialog);
							}

							@Override
							protected Boolean doInBackground(Object... params) {
								BluetoothUartController controller =
										ScreenState.getInstance().getBluetoothController();

								String name = selectedDevice.getName();

								AppLog.d("BL", "name : " + name);

								if (!TextUtils.isEmpty(name)) {
									// long names carry the device name and address
									if (name.length() < 12) {
										this.deviceName = name;
										this.deviceAddress = selectedDevice.getDevice().getAddress();
									} else {
										this.deviceName = selectedDevice.getShortName();
										String rawAddr = selectedDevice.getEncodedAddress();
										this.deviceAddress = rawAddr.substring(0, 2) + ":"
												+ rawAddr.substring(2, 4) + ":"
												+ rawAddr.substring(4, 6) + ":"
												+ rawAddr.substring(6, 8) + ":"
												+ rawAddr.substring(8, 10) + ":"
												+ rawAddr.substring(10, 12);
									}

									AppLog.d("BL", "mDeviceAddress : " + deviceAddress
											+ ", origin : " + selectedDevice.getDevice().getAddress());

								}
								// With an empty name, deviceName and deviceAddress stay null and
								// connect receives null. They are stored before connecting, since
								// authentication reads them as soon as the device answers.
								controller.setDeviceName(deviceName);
								controller.setDeviceAddress(deviceAddress);
								return controller.connect(deviceAddress);
							}

							@Override
							protected void onPostExecute(Boolean result) {
								// A null or false result ends the attempt with a toast, and
								// success leaves the dialog to the connection state listener.
								if (result == null || result == false) {
									DialogManager.getInstance().dismissDialog();
									ToastHelper.makeText(BluetoothActivity.this,
											R.string.BluetoothError, Toast.LENGTH_SHORT).show();
								}
							}
						}

						// Runs on the thread pool, not the default serial executor, so the connect
						// is not queued behind other AsyncTasks.
						new ConnectTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								new Object());

					} else {
						// Checks again against the device read before the branch and only
						// disconnects when the addresses match.
						if (null != currentDevice
								&& selectedDevice.getDevice().getAddress().equals(currentDevice.getAddress())) {
							// 현재 접속된 주소와 같은경우 disconnect를 요청한다.
							UartService service = controller.getUartService();

							if (service != null) {
								// The list and controller are reset at once, without waiting for a
								// state callback.
								service.disconnect();
								onDisconnected(false);
							}
						}
					}
					break;
				case R.id.btn_refresh:
					refreshDevices();
					break;
				default:
					break;
			}
		}
	};

	public void onBluetoothConnected() {

		BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();
		BluetoothDevice currentDevice = controller.getConnectedDevice();

		if (null == currentDevice) {
			return;
		}

		DeviceProfile selectedDevice = null;

		// Finds the list entry with the connected address; if none matches, nothing is confirmed
		// and the activity stays open.
		for (int i = 0; i < devices.size(); i++) {
			DeviceProfile fromList = devices.get(i);

			if (null != fromList && fromList.getDevice().getAddress().equals(currentDevice.getAddress())) {
				selectedDevice = fromList;
				break;
			}
		}

		AppLog.d("OK", "onConnect, bluetooth : " + selectedDevice);

		if (selectedDevice != null) {
			// The runnable shows the success toast and closes this screen once the controller
			// calls it.
			controller.confirmConnection(selectedDevice, new Runnable() {

				@Override
				public void run() {
					ToastHelper.makeText(BluetoothActivity.this, R.string.ScannerConnect, Toast.LENGTH_SHORT)
							.show();

					BluetoothActivity.this.finish();

				}
			});
		}
	}

    protected void onDisconnected(boolean wifi) {
        BluetoothUartController controller = ScreenState.getInstance().getBluetoothController();

        // Every entry stays listed but loses both connected flags.
        for (DeviceProfile device : devices) {
            device.setConnected(false);
            device.setBluetoothConnected(false);
        }

        deviceAdapter.notifyDataSetChanged();

        // Closes any progress dialog left by ConnectTask before the controller's connection is
        // reset.
        DialogManager.getInstance().dismissDialog();
        controller.resetConnection();
    }
}
