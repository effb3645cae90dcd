/*
 * Wraps one BluetoothGatt client for components bound in the same process, which reach the
 * instance through LocalBinder.getService. It keeps the adapter, the last address, the client and
 * the connection state. Public calls start asynchronous GATT operations, and their results come
 * back through gattCallback and are reported only as broadcast intents. Writes go to FFF1 or FFF4,
 * read results are recognised for FFF2, FFF3 and FFF5, and unbinding closes the client.
 */
package com.talvatia.uart;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.torrilor.hairapp.util.AppLog;

import java.util.UUID;

/**
 * Bound service that owns a single GATT connection to a device exposing service FFF0 and reports
 * each event as a broadcast intent. Expected order: initialize, connect, wait for
 * ACTION_GATT_SERVICES_DISCOVERED, then enableTxNotification. A successful descriptor write
 * triggers a read of FFF3, which is reported as ACTION_RanDom.
 */
public class UartService extends Service {
	/**
	 * These four are assigned in the static block below rather than here.
	 */
	public static final UUID TX_CHAR_UUID;
	public static final UUID RANDOM_CHAR_UUID;
	public static final UUID CODE_CHAR_UUID;
	public static final UUID WRITE_CHAR_UUID;
	public static final UUID RX_CHAR_UUID = UUID.fromString("0000FFF2-0000-1000-8000-00805f9b34fb");
	public static final UUID UART_SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805f9b34fb");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final String TAG = UartService.class.getSimpleName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	private String bluetoothDeviceAddress;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Updated only by onConnectionStateChange; intermediate states such as connecting are not
	 * recorded.
	 */
	private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onCharacteristicChanged(
				BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			System.out.println("\ufffd\ufffd\ufffd\u0575\ufffd\ufffd\ufffd\ufffd\ufffd" + characteristic.getValue());
			// Notifications, which enableTxNotification turns on for FFF2, are broadcast as
			// data-available intents that carry the new value.
			broadcastCharacteristic(
					"com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE",
					characteristic);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic,
				int status) {
			// Failed reads broadcast nothing. Successful reads are routed by UUID: FFF3 and FFF5
			// get their own actions, FFF2 goes out as data available, and any other characteristic
			// is dropped.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (UartService.RANDOM_CHAR_UUID
						.equals(characteristic
								.getUuid()))
					UartService.this.broadcastCharacteristic(
							"ACTION_RanDom",
							characteristic);
				else {
					if (UartService.CODE_CHAR_UUID
							.equals(characteristic
									.getUuid())) {
						UartService.this.broadcastCharacteristic(
								"ACTION_CODE",
								characteristic);
						return;
					}
					if (UartService.RX_CHAR_UUID
							.equals(characteristic
									.getUuid()))
						UartService.this
								.broadcastCharacteristic(
										"com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE",
										characteristic);
				}
			}
		}

		@Override
		public void onConnectionStateChange(
				BluetoothGatt gatt, int status,
				int newState) {
			// Discovery starts as soon as the link is up, and its result arrives in
			// onServicesDiscovered; states other than connected and disconnected are ignored.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				connectionState = BluetoothProfile.STATE_CONNECTED;
				broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
				Log.i(TAG, "Connected to GATT server.");
				gatt.discoverServices();
				Log.i(TAG, "Attempting to start service discovery:");
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				Log.i(TAG, "Disconnected from GATT server.");
				broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onDescriptorWrite(
				BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor,
				int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				UartService.this.readCharacteristic(RANDOM_CHAR_UUID);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// On failure only a warning is logged and no intent is sent, so a client waiting for
			// the discovered action receives nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "mBluetoothGatt = " + bluetoothGatt);
				broadcastAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
			} else {
				Log.w(TAG, "onServicesDiscovered received: " + status);
			}
		}
	};
	private final IBinder binder = new LocalBinder();

	static {
		UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
		UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
		UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
		UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
		RANDOM_CHAR_UUID = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
		WRITE_CHAR_UUID = UUID.fromString("0000FFF4-0000-1000-8000-00805f9b34fb");
		CODE_CHAR_UUID = UUID.fromString("0000FFF5-0000-1000-8000-00805f9b34fb");
		TX_CHAR_UUID = UUID.fromString("0000FFF1-0000-1000-8000-00805f9b34fb");
	}
	/**
	 * Static initialisers run in textual order, so this alias works only because it sits after the
	 * static block that assigns CODE_CHAR_UUID.
	 */
	public static final UUID CODE_CHARACTERISTIC = CODE_CHAR_UUID;


	private void broadcastAction(String action) {
		sendBroadcast(new Intent(action));
	}

	/**
	 * The value is attached under the EXTRA_DATA key only for FFF2, FFF3 and FFF5; intents for
	 * other characteristics carry no payload.
	 */
	private void broadcastCharacteristic(
			String action,
			BluetoothGattCharacteristic characteristic) {
		Intent intent = new Intent(action);
		UUID uuid = characteristic.getUuid();
		if ((RX_CHAR_UUID.equals(uuid)) || (RANDOM_CHAR_UUID.equals(uuid)) || (CODE_CHAR_UUID.equals(uuid))) {
			byte[] value = characteristic.getValue();
			intent.putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", value);
		}
		sendBroadcast(intent);
	}

	private void logError(String message) {
		AppLog.error(TAG, message);
	}

	/**
	 * Because the address is cleared as well, the next connect builds a new client even for the
	 * same device.
	 */
	public void close() {
		if (this.bluetoothGatt == null) {
			return;
		}
		Log.w(TAG, "mBluetoothGatt closed");
		this.bluetoothDeviceAddress = null;
		this.bluetoothGatt.close();
		this.bluetoothGatt = null;
	}

	public boolean connect(String address) {
		System.out.println("MAC:=" + address);
		// initialize must have succeeded first; otherwise the adapter is null and this returns
		// false.
		if (this.bluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		// Previously connected device. Try to reconnect.
		if (this.bluetoothDeviceAddress != null && address.equals(this.bluetoothDeviceAddress) && this.bluetoothGatt != null) {
			Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (this.bluetoothGatt.connect()) {
				return true;
			} else {
				return false;
			}
		}
		// getRemoteDevice throws IllegalArgumentException for a malformed address, and that
		// exception reaches the caller.
		final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			Log.w(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		AppLog.d("BL", "device : " + device);
		// A client held for another address is released before the new one replaces it.
		if (this.bluetoothGatt != null) {
			this.bluetoothGatt.close();
		}
		// We want to directly connect to the device, so we are setting the
		// autoConnect parameter to false.
		this.bluetoothGatt = device.connectGatt(this, false, gattCallback);
		Log.d(TAG, "Trying to create a new connection. mBluetoothGatt : " + this.bluetoothGatt);
		this.bluetoothDeviceAddress = address;
		return true;
	}

	/**
	 * Drops the link but keeps the client and address, so a later connect to the same address can
	 * reuse them; close releases both.
	 */
	public void disconnect() {
		if (this.bluetoothAdapter == null || this.bluetoothGatt == null) {
			Log.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		this.bluetoothGatt.disconnect();
	}

	/**
	 * Two steps are needed. setCharacteristicNotification makes the local stack deliver FFF2
	 * changes, and writing the client configuration descriptor 0x2902 tells the device to send
	 * them. The write completes asynchronously in onDescriptorWrite.
	 */
	public void enableTxNotification() {
		if (this.bluetoothGatt == null) {
			return;
		}
		BluetoothGattService service = this.bluetoothGatt
				.getService(UART_SERVICE_UUID);
		if (service == null) {
			logError("Rx service not found!");
			broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(RX_CHAR_UUID);
		if (characteristic == null) {
			logError("Tx charateristic not found!");
			broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		this.bluetoothGatt.setCharacteristicNotification(
				characteristic, true);
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(CLIENT_CONFIG_UUID);
		descriptor
				.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		this.bluetoothGatt.writeDescriptor(descriptor);
	}

	/**
	 * The manager is cached after the first success, but the adapter is fetched again on each
	 * call; false means no usable Bluetooth adapter was obtained.
	 */
	public boolean initialize() {
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (bluetoothManager == null) {
			bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (bluetoothManager == null) {
				AppLog.error(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		bluetoothAdapter = bluetoothManager.getAdapter();
		if (bluetoothAdapter == null) {
			AppLog.error(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}

	/**
	 * The read is queued and answered asynchronously in onCharacteristicRead. A missing service is
	 * broadcast as unsupported, while a missing characteristic is skipped without any notice.
	 */
	public void readCharacteristic(UUID characteristicUuid) {
		System.out.println(characteristicUuid);
		// With no adapter or no client, the empty branch falls through to the warning at the end.
		if ((this.bluetoothAdapter == null) || (this.bluetoothGatt == null)) {

		}else {
			BluetoothGattService  service = this.bluetoothGatt
					.getService(UART_SERVICE_UUID);
			if (service == null) {
				logError("Rx service not found!");
				broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
				return;
			}
			BluetoothGattCharacteristic characteristic = service
					.getCharacteristic(characteristicUuid);
			if (characteristic == null) {

				return;
			}
			this.bluetoothGatt.readCharacteristic(characteristic);

			return;
		}
		Log.w(TAG, "BluetoothAdapter not initialized");
	}

	/**
	 * This writes to FFF4; writeData writes to FFF1.
	 */
	public void writePinCode(byte[] pinCode) {
		if (this.bluetoothGatt == null) {
			return;
		}
		BluetoothGattService  service = this.bluetoothGatt
				.getService(UART_SERVICE_UUID);
		logError("mBluetoothGatt null" + this.bluetoothGatt);
		if (service == null) {
			logError("Rx service not found!");
			broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(WRITE_CHAR_UUID);
		if (characteristic == null) {
			logError("Rx charateristic not found!");
			broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		System.out.println("\ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\u03e2" + HexUtil.toHexString(pinCode));
		characteristic.setValue(pinCode);
		// writeCharacteristic only reports whether the request was accepted; it returns false, for
		// example, while another GATT operation is still outstanding.
		boolean status = this.bluetoothGatt.writeCharacteristic(characteristic);
		Log.d(TAG, "write TXchar - status=" + status);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Closing on unbind ends the connection once the last client has unbound; the default
		// super result of false means onRebind is not called.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Runs the same checks as writePinCode, but sends the value to FFF1.
	 */
	public void writeData(byte[] data) {
		if (this.bluetoothGatt == null) {
			return;
		}
		BluetoothGattService service = this.bluetoothGatt
				.getService(UART_SERVICE_UUID);
		logError("mBluetoothGatt null" + bluetoothGatt);
		if (service == null) {
			logError("Rx service not found!");
			broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		BluetoothGattCharacteristic characteristic = service
				.getCharacteristic(TX_CHAR_UUID);
		if (characteristic == null) {
			logError("Rx charateristic not found!");
			broadcastAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
			return;
		}
		characteristic.setValue(data);
		boolean status = bluetoothGatt.writeCharacteristic(characteristic);
		Log.d(TAG, "write TXchar - status=" + status);
	}

	/**
	 * Returns the service object directly, so it works only for clients in the same process.
	 */
	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}
}
