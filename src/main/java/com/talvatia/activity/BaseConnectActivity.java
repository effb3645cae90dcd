/*
 * Base activity for the color-formulation screens, linking the UI to a Bluetooth UART controller
 * kept in ScreenState and to mixing machines reached over TCP. Machine entries come from
 * searchAllServers or from the list remembered in PreferenceStore. They are shown through
 * ServerAdapter, and connectToServer and openServerChannel open a non-blocking SocketChannel
 * stored in the static target, which every instance shares. processFormulation turns colors,
 * amounts and additives into a send code; finishTransaction then either collects it as JSON for
 * another app in machine mode or hands it to SendRecipeTask. Receivers, polling and the light
 * sensor follow the onCreate, onResume, onPause and onDestroy order.
 */
package com.talvatia.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;
import app.debug.BluetoothUartController;
import app.debug.ScreenState;
import app.debug.EmptyDeviceListener;
import app.debug.SoundPlayer;
import app.device.BaseDeviceController;
import app.device.ConnectionState;
import app.device.DeviceListener;
import app.device.KeyId;
import app.device.KeyState;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.CustomTextView;
import com.talvatia.uart.DialogManager;
import com.talvatia.uart.HexUtil;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.Activity.StylistListActivity;
import com.torrilor.hairapp.Fragment.Camera.CameraFormulationFragment;
import com.torrilor.hairapp.state.AnalysisState;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;
import com.torrilor.hairapp.util.ToastHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SensorEventListener so the light sensor registered in onResume can write its reading
 * into tv_light_sensor; onPause unregisters it.
 */
public class BaseConnectActivity extends JSONActivity implements
		SensorEventListener {
	/**
	 * Holds the machine connection in use: the open channel plus the name, id and ip copied from a
	 * ServerInfo, with openServerChannel passing storeId as id. clearTarget and connectToServer
	 * close the channel it holds before dropping it.
	 */
	public class TargetConnection {
		public String name;
		public SocketChannel channel;
		public int id;
		public String ip;

		public TargetConnection(String name, SocketChannel channel, int id,
				String ip) {
			this.name = name;
			this.channel = channel;
			this.id = id;
			this.ip = ip;
		}

		@Override
		public String toString() {
			return "Name : " + name + ", id : " + id + ", ip : " + ip;
		}
	}

	/**
	 * One mixing machine entry, built from scan JSON, remembered preferences or a saved
	 * TARGET_SERVER string. toString writes the keys IP, NAME, PORT and STORE_ID that
	 * restoreTargetServer and showServerSelectDialog parse back, so these names must stay in step.
	 */
	public class ServerInfo {
		public int port;
		public String ip;
		public String name;
		public int storeId = 0;

		public ServerInfo(String name, String addr, int port, int storeId) {
			this.port = port;
			this.ip = addr;
			this.name = name;
			this.storeId = storeId;
		}

		/**
		 * Compares ip and name only, so port and storeId play no part: two entries for the same
		 * host and name on different ports count as the same. A null argument gives false.
		 */
		public boolean sameAs(ServerInfo info) {
			if (info == null)
				return false;

			if (ip.equals(info.ip) && name.equals(info.name))
				return true;

			return false;
		}

		/**
		 * Besides another ServerInfo, a TargetConnection can match too, which lets ServerAdapter
		 * and showServerSelectDialog compare list entries straight against getTarget(). Any other
		 * type gives false.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;

			if (obj instanceof ServerInfo) {
				return sameAs((ServerInfo) obj);
			} else if (obj instanceof TargetConnection) {
				TargetConnection con = (TargetConnection) obj;
				SocketChannel channel = con.channel;

				try {
					final String remoteAddr = channel.getRemoteAddress()
							.toString();
					String ip = remoteAddr;
					if (remoteAddr.startsWith("/"))
						ip = remoteAddr.substring(1);

					final String target[] = ip.split(":");
					final int port = Integer.parseInt(target[1]);
					if (target[0].equals(this.ip))
						if (port == this.port)
							if (con.name.equals(this.name))
								return true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return false;
		}

		@Override
		public String toString() {
			// If building the JSON fails, the result is Object.toString, which restoreTargetServer
			// cannot parse back.
			try {
				final JSONObject obj = new JSONObject();
				obj.put("IP", ip).put("NAME", name).put("PORT", port)
						.put("STORE_ID", storeId);

				return obj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return super.toString();
		}
	}

	private class ServerAdapter extends ArrayAdapter<ServerInfo> {

		public ServerAdapter(Context context, int textViewResourceId,
				ServerInfo[] objects) {
			super(context, textViewResourceId, objects);
		}

		public ServerAdapter(Context context, int textViewResourceId,
				List<ServerInfo> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Builds a new CustomTextView for every position and ignores convertView, so each row is
		 * styled from scratch. A row shows "name (ip)", and the entry equal to the current target
		 * is drawn bold on a green background.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView result = new CustomTextView(BaseConnectActivity.this);
			result.setBackgroundColor(Color.rgb(0xd9, 0xd9, 0xd9));
			result.setTextColor(Color.BLACK);
			result.setTextSize(20.0f);
			result.setPadding(10, 20, 10, 20);
			result.setBackgroundColor(getResources().getColor(
					R.color.light_gray));
			result.setTypeface(result.getTypeface(), Typeface.NORMAL);

			final BaseConnectActivity.ServerInfo item = getItem(position);
			result.setText(item.name + " (" + item.ip + ")");

			// Highlight the server that is currently connected
			if (item.equals(getTarget())) {
				result.setTypeface(result.getTypeface(), Typeface.BOLD);
				result.setBackgroundColor(Color.rgb(91, 254, 0));
			}

			return result;
		}

	}

	/**
	 * showUntactEntryDialog calls onSubmit with one argument, the six-character string typed by
	 * the user.
	 */
	public static interface UntactCallback {
		public void onSubmit(Object... params);
	}

	/**
	 * Created and registered in onCreate and unregistered in onDestroy; the null check there
	 * covers an onCreate that never reached registration.
	 */
	private BroadcastReceiver connectStateReceiver = null;

	private boolean disableShowDialog = false;
    //장치 리스너 설정
	private EmptyDeviceListener stateListener = new EmptyDeviceListener() {
		@Override
		public boolean onStateChanged(ConnectionState state) {
			BaseConnectActivity.this.onStateChanged(state);
			return false;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so only the resumed activity receives
	 * badge updates. ACTION_KEY_ACTION and ACTION_NEW_DEVICE_ATTACHED are accepted but do nothing
	 * here.
	 */
	private BroadcastReceiver badgeReceiver = new android.content.BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("ACTION_KEY_ACTION".equals(intent.getAction())) {
			} else if ("ACTION_NEW_DEVICE_ATTACHED"
					.equals(intent.getAction())) {
			} else if ("ACTION_BADGE_COUNT".equals(intent
					.getAction())) {
				AppLog.debug("MA", "catch action");
				// A missing BADGE_COUNT extra reads as 0. The count goes into the launch intent so
				// later getLaunchIntent reads see it, and into machine_badge_text when the current
				// layout has that view.
				int count = intent.getIntExtra("BADGE_COUNT", 0);

				final Intent newIntent = getLaunchIntent();
				newIntent.putExtra("BADGE_COUNT", count);
				setLaunchIntent(newIntent);

				TextView badgeText = (TextView) findViewById(R.id.machine_badge_text);
				if (badgeText != null) {
					badgeText.setText("" + count);
				}
			}
		}
	};
//채널 카운트
	private int channelCount = 0;

	/**
	 * Created on the thread that constructs the activity, the UI thread, so runnables posted here,
	 * such as the setFormulatorConnected(true) calls from openServerChannel's worker, run on the
	 * UI thread.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
			case 1001:
				String reason = (String) msg.obj;
			}
		}
	};
	/**
	 * Collects the recipes of one machine-mode transaction across steps in finishTransaction; a
	 * new object replaces it at step 0 or when it is still null.
	 */
	private JSONObject finishJson = null;
	private View passwordView = null;
	private int dialogOriginalHeight = 0;

	/**
	 * Holds the view of the last untact dialog; the share button in showUntactDialog reads the id
	 * and color texts back from it.
	 */
	private View untactView = null;

	/**
	 * Set to true by openServerChannel's worker when the machine echoes the local address. It is
	 * static, so every instance sees the same flag.
	 */
	static boolean sendSucceeded;

	static {
		sendSucceeded = false;
	}

	/**
	 * Reads the static paused flag that onPause sets and onResume clears; the key listener in
	 * initCamera drops key events while it is true.
	 */
	private boolean isPaused() {
		return paused;
	}

	/**
	 * Updates the Bluetooth icon and messages for a new controller state. The icon is first
	 * deselected and only reselected for CONNECTION_STATE_BLUETOOTH, so every other state leaves
	 * it off. Whatever the case, the state is then passed to onStateChanged for subclasses.
	 */
	final void onConnectionStateChanged(ConnectionState newState) {
		AppLog.debug("READY", "state : " + newState);
		final BluetoothUartController cam = ScreenState.getInstance()
				.getBluetoothController();

		final ImageView icon = (ImageView) findViewById(R.id.connect_bluetooth);
		if (null != icon) {
			icon.setSelected(false);
		}

		switch (newState) {
		case CONNECTION_STATE_DISCONNECTED:
			AppLog.debug("CON", "disableShowDialog : " + disableShowDialog);
			break;
		case CONNECTION_STATE_BLUETOOTH:
			BluetoothDevice device = cam.getConnectedDevice();
			if (null != icon) {
				icon.setSelected(true);
			}

			// This case relies on the controller and its connected device being non-null.
			String name = device.getName();
			// Names longer than twelve characters become "API_" plus the text from index 12; for
			// example, a 16-character name keeps its last four characters.
			if (name.length() > 12)
				name = "API_" + name.substring(12);
			ToastHelper.makeToast(this,
					getString(R.string.connect_to_device) + " " + name, Toast.LENGTH_SHORT).show();
			break;
		case CONNECTION_STATE_CONNECT_FAILED:
			// A failed connection destroys the controller and asks the user to try a different
			// device.
			if (cam != null) {
				cam.destroy();
			}

			DebugHelper.showMessage(this,
					getString(R.string.WaitConnectDifferentDevice));
			break;
		default:
			break;
		}

		onStateChanged(newState);
	}

	/**
	 * Static table with 255 slots, indexed by the last octet of each machine's IPv4 address. Two
	 * machines with the same last octet overwrite each other, and the later array entry wins.
	 */
	private static ServerInfo[] servers = new ServerInfo[255];

	final void showServerList(JSONArray array) {
		// Each scan replaces the whole table, so machines missing from the new array drop out of
		// the list. A null array leaves it empty.
		servers = new ServerInfo[255];
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					final JSONObject obj = array.getJSONObject(i);
					final String serverIp = obj.getString("host_ip");
					final String serverName = obj.getString("host_name");
					final int serverPort = obj.getInt("host_port");
					final int storeId = obj.getInt("store_id");
					final String octets[] = serverIp.split("\\.");
					final String lastIp = octets[3];

					final int lastOctet = Integer.parseInt(lastIp);
					AppLog.debug("SER", "lastIp : " + lastOctet);
					// Servers are indexed by the last octet of their address
					servers[lastOctet] = new ServerInfo(serverName, serverIp,
							serverPort, storeId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// The dialog can't be dismissed by touching outside it; Cancel just closes it, FORCED_PAIR
		// opens manual address entry, and Retry runs retrySearch.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setNeutralButton(R.string.FORCED_PAIR,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showFindMachineDialog();
					}
				});
		builder.setPositiveButton(R.string.Retry,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						retrySearch();
					}
				});

		builder.setTitle(getString(R.string.MACHINES));
		// Rows come from getServerList, so they appear in ascending last-octet order. Tapping one
		// connects with a progress dialog, because isAutoConnect is false.
		builder.setAdapter(
				new ServerAdapter(BaseConnectActivity.this,
						android.R.layout.select_dialog_singlechoice,
						getServerList()) {
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppLog.debug("TEST", "which : " + which);
						AlertDialog alertDialog = (AlertDialog) dialog;
						Object obj = alertDialog.getListView().getAdapter()
								.getItem(which);
						if (obj != null) {
							ServerInfo info = (ServerInfo) obj;
							DebugHelper.logListItemClick(info);
							connectToServer(info, false);
						}
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Empty hook; nothing in this class calls it.
	 */
	final void onPreConnect() {

	}

	/**
	 * Lets the user type a machine address by hand. Next is handled by ServerSearchClickListener
	 * and is enabled only while the text is a full address by Patterns.IP_ADDRESS.
	 */
	private void showFindMachineDialog() {
		final LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog_find_machine,
				null);
		AlertDialog.Builder builder = new AlertDialog.Builder(BaseConnectActivity.this)
				.setCancelable(false).setView(dialogView);

		final AlertDialog dialog = builder.create();

		dialogView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						DebugHelper.logClick(v);
						DialogManager.getInstance().dismiss();
					}
				});

		final EditText editText = (EditText) dialogView
				.findViewById(R.id.find_machine_name);
		String localIp = getLocalIp();
		String[] ips = localIp.split("\\.");
		editText.setText(ips[0] + "." + ips[1] + "." + ips[2] + ".");
		editText.setSelection(editText.getText().length());

		final View nextButton = dialogView.findViewById(R.id.btn_dialog_next);
		nextButton.setOnClickListener(new ServerSearchClickListener(this,
				editText));

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String t = s.toString();

				if (Patterns.IP_ADDRESS.matcher(t).matches()) {
					nextButton.setEnabled(true);
					nextButton.setBackgroundResource(R.drawable.btn_select_red);
				} else {
					nextButton.setEnabled(false);
					nextButton.setBackgroundResource(R.drawable.btn_select);
				}
			}
		});

		DialogManager.getInstance().show(dialog);

	}

	/**
	 * Exposes the formulation table that onResume loads through loadFormulatorJson; it is null
	 * until that load has run.
	 */
	public static JSONObject getFormulationJson() {
		return formulatorJson;
	}

	// Returns the configured deposit-only option unless the code is one of the listed level pairs.
	private int getDepositType(String code) {
		// An empty code returns 0 before preferences are read.
		if (code.equals("")) {
			return 0;
		}

		final int option = PreferenceStore.getInt(BaseConnectActivity.this,
				"FORMULATION_OPTION", 0);

		if (option == 1 || option == 2) {
			// Only digits and dots are kept, so "6N9N" becomes "69" and "10N10N" becomes "1010".
			// With option 2, "69" is not in the list and the result is 2; "66" is listed and gives
			// 0. Options other than 1 and 2 always give 0.
			code = code.replaceAll("[^\\d.]", "");
			if (code.equals("64") || code.equals("65") || code.equals("66")
					|| code.equals("75") || code.equals("76")
					|| code.equals("77") || code.equals("86")
					|| code.equals("87") || code.equals("88")
					|| code.equals("97") || code.equals("98")
					|| code.equals("99") || code.equals("108")
					|| code.equals("109") || code.equals("1010")
					|| code.equals("119") || code.equals("1110")
					|| code.equals("1111")) {
				return 0;
			}

			if (option == 1)
				return 1;
			else if (option == 2)
				return 2;
		}

		return 0;
	}

	/**
	 * Runs NetworkScanTask on the thread pool instead of the serial default executor, so it is not
	 * queued behind other AsyncTasks.
	 */
	private void searchAllServers() {
		new NetworkScanTask(this).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	/**
	 * Posts to the UI thread, so it can be called from AsyncTask callbacks or workers. If the view
	 * is already animating it returns at once, so repeated calls don't restart the fade. Otherwise
	 * it marks the formulator disconnected and starts the fade.
	 */
	private void fadeInFormulator() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final View formulator = findViewById(R.id.connect_formulator);
				if (formulator.getAnimation() != null)
					return;

				setFormulatorConnected(false);
				formulator.startAnimation(AnimationUtils.loadAnimation(
						BaseConnectActivity.this, R.anim.fade));
			}
		});
	}

	/**
	 * Empty hook. startPolling calls it every 100 ms in machine mode, and onWindowFocusChanged
	 * calls it when the window gains focus.
	 */
	private void onPollTick() {

	}

	private Timer pollTimer = null;

	/**
	 * Stopping first means only one Timer thread runs, even if onResume runs twice. The TimerTask
	 * runs on the timer's own thread, so each tick hops to the UI thread. It starts with no delay
	 * and repeats every 100 ms until onPause stops it.
	 */
	private void startPolling() {
		stopPolling();

		pollTimer = new Timer();
		pollTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						onPollTick();
					}
				});
			}
		}, 0, 100);
	}

	/**
	 * Cancels the fade and clears the view's animation, so the next fadeInFormulator call finds
	 * getAnimation() null and can start a fresh fade.
	 */
	private void stopFormulatorAnim() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final View formulator = findViewById(R.id.connect_formulator);
				if (formulator == null) {
					return;
				}

				if (formulator.getAnimation() == null)
					return;

				final Animation anim = formulator.getAnimation();
				if (anim != null)
					anim.cancel();

				formulator.setAnimation(null);
			}
		});
	}

	/**
	 * Cancel ends the timer thread and the field is cleared, so a second call finds null and does
	 * nothing.
	 */
	private void stopPolling() {
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}
	}

	/**
	 * Maps a named additive to a one-letter machine code, ignoring case, for example "red" to "E".
	 * Unlisted names fall back to their first character, so "Pink" gives "P"; an empty name would
	 * throw from substring, and processFormulation only passes non-empty names.
	 */
	private String getAdditiveCode(String name) {
		AppLog.debug("COL", "getAdditiveCodeName, name : " + name);
		if (name.equalsIgnoreCase("1N"))
			return "A";
		else if (name.equalsIgnoreCase("3N"))
			return "B";
		else if (name.equalsIgnoreCase("5N"))
			return "C";
		else if (name.equalsIgnoreCase("CLEAR"))
			return "D";
		else if (name.equalsIgnoreCase("RED"))
			return "E";
		else if (name.equalsIgnoreCase("GOLD"))
			return "F";
		else if (name.equalsIgnoreCase("VIOLET"))
			return "G";
		else if (name.equalsIgnoreCase("ASH"))
			return "H";
		else if (name.equalsIgnoreCase("BEIGE"))
			return "I";
		else if (name.equalsIgnoreCase("BLUE"))
			return "J";
		else if (name.equalsIgnoreCase("ORANGE"))
			return "K";
		else {
			return name.substring(0, 1);
		}
	}

	/**
	 * Copies the image into the log directory as share_image.jpg, replacing the previous copy, so
	 * the FileProvider registered under that authority can hand out a readable Uri. Its path
	 * config must cover that directory. Any IOException gives null.
	 */
	private Uri getShareUri(File imgFile) {
		try {
			final File file = new File(DebugHelper.getLogDirectory(),
					"share_image.jpg");
			final FileOutputStream fos = new FileOutputStream(file);
			final byte[] buffer = new byte[1024];

			final FileInputStream fis = new FileInputStream(imgFile);
			int byteSize = 0;

			while ((byteSize = fis.read(buffer, 0, 1024)) > 0) {
				fos.write(buffer, 0, byteSize);
			}

			fos.flush();
			fos.close();
			fis.close();

			return FileProvider.getUriForFile(this,
					"com.lghnh.colorformulator.provider", file);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns the Wi-Fi address in dotted form; it prefills manual entry and is compared with the
	 * machine's acknowledgement in openServerChannel. Any exception is logged and null is
	 * returned.
	 */
	final String getLocalIp() {
		try {
			final WifiManager wm = (WifiManager) getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			return Formatter.formatIpAddress(wm.getConnectionInfo()
					.getIpAddress());
		} catch (Exception e) {
			AppLog.error("IP", e.toString(), e);
		}

		return null;
	}

	/**
	 * Non-null while waitForInternet's task runs, which keeps a second task from starting; the
	 * task's onPostExecute clears it.
	 */
	private AsyncTask<Void, Object, Void> progressTask = null;

	/**
	 * Set in onCreate to the activity created most recently; this class never clears it.
	 */
	public static BaseConnectActivity instance;

	/**
	 * Looks up tv_light_sensor lazily and tries again on each event until the current layout has
	 * it. Only light-sensor events are shown, as the value in values[0].
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (lightSensorView == null) {
			lightSensorView = (TextView) findViewById(R.id.tv_light_sensor);
		}

		if (lightSensorView != null) {
			if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
				lightSensorView.setText(String.valueOf(event.values[0]));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so code running during the superclass's onCreate already sees
		// this activity as the instance.
		instance = this;
		AppLog.debug("CON", "mTargetDevice : " + target);

		super.onCreate(savedInstanceState);

		SoundPlayer.getInstance(getApplicationContext());

		// Registered here and unregistered in onDestroy, so connection broadcasts reach this
		// activity even while paused.
		connectStateReceiver = new ConnectionStateReceiver(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CONNECT_STATE_CHANGED");
		filter.addAction("ACTION_DISCONNECT_DEVICE");
		registerReceiver(connectStateReceiver, filter);

		AppLog.debug("READY", "regist connect..");

		// getDefaultSensor returns null on devices with no light sensor.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
	}

	@Override
	protected void onDestroy() {
		// The receiver registered in onCreate is released here; the null check covers an onCreate
		// that stopped before registering it.
		super.onDestroy();

		if (connectStateReceiver != null) {
			unregisterReceiver(connectStateReceiver);
		}
	}

	private SensorManager sensorManager;
	private Sensor lightSensor;

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping polling and setting paused comes before unregistering badgeReceiver, which
		// pairs with the registration in onResume. Unregistering a receiver that was never
		// registered throws, so each onPause needs a matching onResume before it.
		stopPolling();
		paused = true;
		unregisterReceiver(badgeReceiver);

		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
	}

	private TextView lightSensorView;
	private View activeDialogView;
	private File shareFile = null;

	private static boolean paused;

	@Override
	public void onResume() {
		super.onResume();

		// Registers this activity with DebugHelper before anything else on resume.
		DebugHelper.setActivity(this);

		if (sensorManager != null) {
			sensorManager.registerListener(this, lightSensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		// In machine mode no server connection is restored and polling starts instead. Otherwise
		// restoreTargetServer runs only when the static target is empty, so moving between
		// activities doesn't reconnect.
		if (isMachineMode()) {
			startPolling();
		} else if (target == null) {
			restoreTargetServer();
		}

		stopFormulatorAnim();
		// Reflects whether the static target is set right now; a connect still in progress sets
		// the formulator to connected later through setFormulatorConnected.
		setFormulatorConnected(getTarget() != null);

		// Both tables are static, so they are loaded once per process and reused by later
		// activities. A failed load leaves them null, and the next onResume tries again.
		if (formulatorJson == null) {
			loadFormulatorJson();
		}

		// chromashine.txt is read whole from the assets and parsed as one JSON object keyed by
		// target name.
		if (chromashineData == null) {
			try {
				AppLog.debug("JSON", "start make");
				InputStream is = getAssets().open("chromashine.txt");
				final String jsonStr = new String(DebugHelper.readBytes(is));
				chromashineData = new JSONObject(jsonStr);

				AppLog.debug("JSON", "end make");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		final ImageView icon = (ImageView) findViewById(R.id.connect_bluetooth);
		if (null != icon) {
			// The icon shows the controller's current state at resume time;
			// onConnectionStateChanged updates it afterwards.
			final ConnectionState connState = BaseDeviceController
					.getCurrentState();

			switch (connState) {
			case CONNECTION_STATE_BLUETOOTH:
				icon.setSelected(true);
				break;
			default:
				icon.setSelected(false);
				break;
			}
		}

		// setContext(this) binds the shared controller to the resumed activity. The current state
		// goes to onStateChanged before tryAutoConnect, so subclasses start from the real state.
		final BluetoothUartController cam = ScreenState.getInstance().getBluetoothController();
		if (cam != null) {
			cam.setContext(this);

			onStateChanged(BaseDeviceController.getCurrentState());
			cam.tryAutoConnect();
		}

		final IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_KEY_ACTION");
		filter.addAction("ACTION_NEW_DEVICE_ATTACHED");
		filter.addAction("ACTION_BADGE_COUNT");
		registerReceiver(badgeReceiver, filter);

		// Cleared last, so key events are taken only after the receivers above are in place.
		paused = false;

		// MainActivity keeps its own home and admin controls. Other screens close on the home
		// button and hide the admin options and formulator views.
		if (!(this instanceof MainActivity)) {
			final View homeButton = findViewById(R.id.btn_home);
			if (homeButton != null) {
				homeButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						SoundPlayer.playClick();
						finish();
					}
				});
			}

			View adminOptions = findViewById(R.id.administration_options);
			if (adminOptions != null) {
				adminOptions.setVisibility(View.GONE);
			}

			View formulator = findViewById(R.id.connect_formulator);
			if (formulator != null) {
				formulator.setVisibility(View.GONE);
			}

			final View useGuideButton = findViewById(R.id.btn_use_guide);
			if (useGuideButton != null) {
				useGuideButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showUseGuide();
					}
				});
			}
		}
	}

	/**
	 * Gives an extra tick when the window gains focus in machine mode, without waiting for the
	 * next 100 ms timer run.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && isMachineMode()) {
			onPollTick();
		}
	}

	public Handler getHandler() {
		return handler;
	}

	/**
	 * Reads the PERSONAL_INFO preference as JSON; a missing, empty or unparsable value gives null.
	 */
	protected JSONObject getPersonalInfo() {
		final String str = PreferenceStore.getString(this, "PERSONAL_INFO", null);
		if (TextUtils.isEmpty(str)) {
			return null;
		}

		try {
			return new JSONObject(str);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Closes the channel and then its socket, each in its own try so a failure in the first still
	 * lets the second run. It then clears the static target. With no target it does nothing.
	 */
	protected void clearTarget() {
		AppLog.debug("CON", "call clear target");
		if (target != null) {
			final SocketChannel channel = target.channel;
			try {
				channel.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			try {
				channel.socket().close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			target = null;
		}
	}

	/**
	 * FLAG_ACTIVITY_SINGLE_TOP reuses HtmlViewer if it is already on top instead of stacking a
	 * second copy.
	 */
	protected void showUseGuide() {
		final Intent intent = new Intent(this, HtmlViewer.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * A table entry with a non-empty Prelighten wins: text containing "Multi Step" gives the
	 * multi-step message, other text the single one. A missing entry, a missing Prelighten key or
	 * a null table falls through to the deposit type, 1 for glaze and 2 for demi, and anything
	 * else gives "".
	 */
	public String getPrelightenMessage(String code) {
		try {
			if (formulatorJson.has(code)) {
				final JSONObject obj = formulatorJson.getJSONObject(code);
				final String prelighten = obj.getString("Prelighten");
				if (!TextUtils.isEmpty(prelighten)) {
					if (prelighten.contains("Multi Step")) {
						return getString(R.string.multi_prelighten_needed);
					} else {
						return getString(R.string.prelighten_needed);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (getDepositType(code) == 1) {
			return getString(R.string.deposit_only_guide_glaze);
		} else if (getDepositType(code) == 2) {
			return getString(R.string.deposit_only_guide_demi);
		}

		return "";
	}

	/**
	 * Both codes are upper-cased and joined, so "6n" and "8n" look up "6N8N".
	 */
	public String getPrelightenMessageFor(String from, String to) {
		final String code = from.toUpperCase() + to.toUpperCase();
		return getPrelightenMessage(code);
	}

	/**
	 * Checks only the formulation table. Unlike hasPrelightenFor and needsPrelighten, deposit-only
	 * codes are not counted.
	 */
	public boolean hasPrelighten(String code) {
		try {
			if (formulatorJson.has(code)) {
				final JSONObject obj = formulatorJson.getJSONObject(code);
				final String prelighten = obj.getString("Prelighten");
				if (!TextUtils.isEmpty(prelighten)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean needsPrelighten(int row) {
		// Only camera mode 0 can need a prelighten; any other mode returns false. row indexes both
		// dyeColorList and endColors of the shared AnalysisState.
		if (CameraActivity.instance.mode == 0) {
			final ColorNameResolver resolver = new ColorNameResolver(this);
			AppLog.debug("HKYU", "HKYU PRELIGHTEN HERE2");
			String code = "";
			try {
				AppLog.debug("CC",
						"AnalysisState.getState().dyeColorList : "
								+ AnalysisState.getState().dyeColorList);

				// If a lookup throws before code is set, code stays "", getDepositType returns 0
				// and the result is false.
				String fromCode = resolver.getColorName(AnalysisState.getState().dyeColorList.get(row).intValue());
				String toCode = resolver.getColorName(AnalysisState.getState().endColors.get(row).intValue());

				Log.d("PRE","code : "+fromCode+", code2 : "+toCode);
				code = fromCode.toUpperCase() + toCode.toUpperCase();

				if (formulatorJson.has(code)) {
					final JSONObject obj = formulatorJson.getJSONObject(code);
					final String prelighten = obj.getString("Prelighten");
					if (!TextUtils.isEmpty(prelighten)) {
						return true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (getDepositType(code) == 1 || getDepositType(code) == 2)
				return true;
		}

		return false;
	}

	/**
	 * Resolves chromashine targets first, then the table, then the deposit type. A null
	 * chromashineData throws inside the try, code stays "" and the result is false.
	 */
	public boolean hasPrelightenFor(String from, String to) {
		final JSONObject root = formulatorJson;
		String code = "";

		try {
			// Chromashine targets never need a prelighten step
			if (chromashineData.has(to)) {
				return false;
			}

			code = from.toUpperCase() + to.toUpperCase();

			if (root.has(code)) {
				final JSONObject obj = root.getJSONObject(code);
				final String prelighten = obj.getString("Prelighten");
				if (!TextUtils.isEmpty(prelighten)) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (getDepositType(code) == 1 || getDepositType(code) == 2)
			return true;

		return false;
	}

	/**
	 * Same order as getPrelightenMessage, except that deposit types 1 and 2 share one title.
	 */
	public String getPrelightenTitle(String code) {
		try {
			if (formulatorJson.has(code)) {
				final JSONObject obj = formulatorJson.getJSONObject(code);
				final String prelighten = obj.getString("Prelighten");
				if (!TextUtils.isEmpty(prelighten)) {
					if (prelighten.contains("Multi Step")) {
						return getString(R.string.M_U_L_T_I_S_T_E_P_P_R_E_L_I_G_H_T_E_N);
					} else {
						return getString(R.string.P_R_E_L_I_G_H_T_E_N);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (getDepositType(code) == 1 || getDepositType(code) == 2) {
			return getString(R.string.deposit_only_title);
		}

		return "";
	}

	public String getPrelightenTitleFor(String from, String to) {
		final String code = from.toUpperCase() + to.toUpperCase();
		return getPrelightenTitle(code);
	}

	/**
	 * Machine mode never requires a deposit; otherwise only store id 1 does.
	 */
	public boolean isDepositRequired() {
		if (isMachineMode()) {
			return false;
		}

		if (getStoreId() == 1)
			return true;

		return false;
	}

	/**
	 * Called after the admin dialog's close button dismisses it; empty here for subclasses to
	 * override.
	 */
	protected void onAdminClosed() {

	}

	/**
	 * Called after a dialog is shown. isDarken is true for the entry dialogs and language picker,
	 * false for admin options and the semi-demi guide.
	 */
	protected void onDialogShown(Dialog dialog, boolean isDarken) {

	}

	/**
	 * Called after a language is chosen and the dialog dismissed.
	 */
	protected void onLanguageChanged() {

	}

	/**
	 * Called from connectToServer's onPostExecute once openServerChannel returned true.
	 */
	protected void onServerSelected(ServerInfo info) {

	}

	protected void setFormulatorConnected(final boolean connected) {
		// The exception is only built to log the caller's stack for each call; it is never thrown.
		Exception e = new Exception();
		AppLog.error("SERV", e.toString(), e);
		// Posted to the UI thread so worker threads can call this; the selected state of
		// connect_formulator marks it connected.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final View formulator = findViewById(R.id.connect_formulator);
				if (formulator != null) {
					formulator.setSelected(connected);
				}
			}
		});
	}

	/**
	 * Removes the listeners from ScreenState and the controller before destroying it, so no
	 * callbacks come during teardown. Clearing the stored controller makes the next initCamera
	 * build a new one.
	 */
	protected void disconnectCamera() {
		ScreenState.getInstance().setDeviceListener(null);
		final BluetoothUartController cam = ScreenState.getInstance().getBluetoothController();

		AppLog.debug("BL", "disconnectCamera, camera : " + cam);
		if (cam != null) {
			cam.setListener(null);
			cam.destroy();
			ScreenState.getInstance().setBluetoothController(null);
		}
	}

	/**
	 * stateListener becomes ScreenState's camera listener, so states forwarded by initCamera's
	 * listener reach this activity's onStateChanged.
	 */
	public void registerCameraListener() {

		ScreenState.getInstance().setCameraListener(stateListener);
	}

	/**
	 * With nothing focused getCurrentFocus returns null, the call throws, and the catch leaves the
	 * keyboard as it is.
	 */
	protected void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {

		}

	}

	/**
	 * Gives "WIDTHXHEIGHT", "640X480" by default, the same "X" form showResolutionDialog splits
	 * when saving.
	 */
	protected String getResolutionText() {
		return PreferenceStore.getInt(this, "CAMERA_RESOLUTION_WIDTH", 640)
				+ "X"
				+ PreferenceStore
						.getInt(this, "CAMERA_RESOLUTION_HEIGHT", 480);
	}

	/**
	 * Walks the static table in slot order and skips empty slots, so the list is ordered by
	 * ascending last octet.
	 */
	protected ArrayList<ServerInfo> getServerList() {
		final ArrayList<ServerInfo> list = new ArrayList<ServerInfo>();

		for (ServerInfo info : servers) {
			if (info != null) {
				AppLog.debug("SER", "get server, info : " + info);
				list.add(info);
			}
		}

		return list;
	}

	/**
	 * Passes 1 for forward and -1 otherwise to setStoreId.
	 */
	protected void stepSelection(boolean forward) {
		setStoreId(forward ? 1 : -1);
	}

	protected TargetConnection getTarget() {
		return target;
	}

	/**
	 * Static and shared by every activity. Worker threads in openServerChannel and connectToServer
	 * write it, and the UI thread reads it.
	 */
	private static TargetConnection target;

	/**
	 * Static table loaded once from chromashine.txt in onResume; keyed by target name, then by the
	 * from code.
	 */
	static public JSONObject chromashineData;

	/**
	 * In the background this sets the store id, closes any current target, waits two seconds, then
	 * calls openServerChannel. Afterwards, true saves TARGET_SERVER, calls onServerSelected and
	 * shows the formulator connected. False restarts the fade when the scan table still has
	 * machines. Auto-connects run with no progress dialog.
	 */
	protected void connectToServer(final ServerInfo info,
			final boolean isAutoConnect) {
		AppLog.debug("SERV", "setServerInfo, info: " + info.toString());

		new AsyncTask<Void, Void, Boolean>() {
			protected void onPreExecute() {
				if (!isAutoConnect) {
					showProgressDialog();
				}
			};

			protected void onPostExecute(Boolean result) {
				if (!isAutoConnect) {
					dismissProgressDialog();
				}

				// The server is saved for restoring on the next resume as soon as the connect
				// completes, before the machine has acknowledged.
				if (result == true) {
					PreferenceStore.putString(BaseConnectActivity.this,
							"TARGET_SERVER", info.toString());
					onServerSelected(info);
					stopFormulatorAnim();
					setFormulatorConnected(true);
				} else {
					// When the scan table is empty the formulator keeps whatever state it had; no
					// fade starts.
					if (getServerList().size() > 0) {
						stopFormulatorAnim();
						fadeInFormulator();
					}
				}
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				setStoreId(info.storeId);

				// The two-second wait happens only when a previous connection was closed; a first
				// connect opens right away.
				if (target != null) {
					final SocketChannel channel = target.channel;
					try {
						channel.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					try {
						channel.socket().close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					target = null;

					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				return openServerChannel(info);
			};
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
	}

	/**
	 * Hook for subclasses that receives every connection state from onConnectionStateChanged,
	 * stateListener and onResume; the default does nothing.
	 */
	protected void onStateChanged(ConnectionState state) {
		switch (state) {
		case CONNECTION_STATE_DISCONNECTED:
			break;
		}
	}

	/**
	 * Builds a controller only when ScreenState has none, so repeated calls keep the existing
	 * controller and its listener.
	 */
	protected void initCamera() {
		final BluetoothUartController camera = ScreenState.getInstance()
				.getBluetoothController();

		AppLog.debug("OK", "camera : " + camera);
		if (null == camera) {
			final BluetoothUartController controller = new BluetoothUartController(this);
			ScreenState.getInstance().setBluetoothController(controller);

			DeviceListener listener = new DeviceListener() {

				@Override
				public boolean onTouch(float normalizedX, float normalizedY,
						float updateX, float updateY, int pointerIndex,
						int action, int pointerId) {
					// The camera listener is read from ScreenState on each event, not when the
					// listener is built, so registerCameraListener can replace it later.
					DeviceListener listener = ScreenState.getInstance()
							.getCameraListener();
					if (listener == null) {
						return false;
					}

					return listener.onTouch(normalizedX, normalizedY, updateX,
							updateY, pointerIndex, action, pointerId);
				}

				@Override
				public boolean onKey(KeyId keyId, KeyState state) {
					Log.i("READY", "MSG, ACameraListener, onKey, keyId : "
							+ keyId + ", state : " + state);
					try {
						final ArrayList<DeviceListener> list = ScreenState
								.getInstance().getListeners();
						// A key-down only broadcasts ACTION_KEY_ACTION and is consumed. Other
						// states go to the registered listeners in order while the activity is
						// resumed, and the first one returning true stops the loop. If none
						// consumes it, the event is logged and still reported as handled.
						if (state == KeyState.KEY_STATE_DOWN) {
							sendBroadcast(new Intent("ACTION_KEY_ACTION"));
							return true;
						}

						if (list == null) {
							return false;
						}

						if (isPaused()) {
							return false;
						}

						for (DeviceListener listener : list) {
							AppLog.debug("PA", "listener : " + listener);
							if (listener.onKey(keyId, state)) {
								return true;
							}
						}

						DebugHelper.logKeyEvent(keyId, state);
						return true;
					} catch (Exception e) {
						AppLog.error("TEST", e.toString(), e);
					}

					return false;
				}

				@Override
				public boolean onStateChanged(ConnectionState connectionState) {
					Log.i("READY", "MSG, ACameraListener, onConnection, connectionState : "
							    + connectionState);
					AppLog.debug("READY", "send state.. : " + connectionState);
					// The broadcast reaches the ConnectionStateReceiver registered in onCreate,
					// whose filter includes this action. The state then goes to the camera
					// listener, whose result is returned, or false when none is set.
					sendBroadcast(new Intent("ACTION_CONNECT_STATE_CHANGED")
							.putExtra("CONNECTION_STATE", connectionState));
					switch (connectionState) {
					case CONNECTION_STATE_DISCONNECTED:
						break;
					case CONNECTION_STATE_BLUETOOTH:
						break;
					default:
						break;
					}

					DeviceListener listener = ScreenState.getInstance()
							.getCameraListener();
					if (listener == null) {
						return false;
					}

					return listener.onStateChanged(connectionState);
				}
			};

			ScreenState.getInstance().setDeviceListener(listener);
			controller.setListener(listener);
		}
	}

	/**
	 * Starts a non-blocking connect and waits up to 3 seconds for it to become connectable. It
	 * returns true as soon as that happens. Setting target, checking the acknowledgement and the
	 * reachability fallback all run later on a separate thread, so true does not mean the machine
	 * answered. It returns false on timeout or on any exception while opening, and then closes the
	 * channel and selector it opened.
	 */
	public boolean openServerChannel(final ServerInfo info) {
		SocketChannel openedChannel = null;
		Selector openedSelector = null;

		try {
			// The host and port come straight from the ServerInfo; the port of the scanned or
			// saved entry is used here, not the fixed 7000 of queryServerInfo.
			InetSocketAddress address = new InetSocketAddress(info.ip, info.port);
			AppLog.debug("SER", "send to : " + address);

			final SocketChannel channel = SocketChannel.open();
			openedChannel = channel;
			channelCount++;
			AppLog.debug("SER", "channel open , count : " + channelCount);
			channel.configureBlocking(false);
			// The receive buffer size matches the 1024-byte buffer each reply is read into below.
			channel.socket().setReceiveBufferSize(1024);
			// In non-blocking mode connect returns without waiting; completion is detected through
			// the selector registered for OP_CONNECT.
			channel.connect(address);

			final Selector connectSelector = Selector.open();
			openedSelector = connectSelector;
			final SelectionKey clientKey = channel.register(connectSelector,
					SelectionKey.OP_CONNECT);

			// The machine is added to the remembered list before the connect outcome is known, so
			// it appears in showServerSelectDialog even if it never answers.
			PreferenceStore.addPrevConnectedServer(this, new JSONObject(info.toString()));

			// select returns how many keys are ready; 0 after 3000 ms means the connect did not
			// become ready, and the method falls through to cleanup and false.
			if (connectSelector.select(3000) > 0) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						Selector readSelector = null;
						try {
							// 클라이언트에서 정상적으로 서버와 접속된 경우
							// The loop reads the machine's replies for as long as the channel
							// stays open; it ends with the exception a closed channel throws.
							while (clientKey.isConnectable()
									&& channel.finishConnect()) {
								// 읽기 반응을 위해 Selector생성 및 등록
								readSelector = Selector.open();
								// A second selector waits for the machine's next reply. The
								// select below allows 3 seconds for it, and the pass closes it.
								channel.register(readSelector,
										SelectionKey.OP_READ);

								AppLog.debug("SER",
										"fChannel.getLocalAddress() : "
												+ channel.getLocalAddress()
												+ ", fChannel.getRemoteAddress() : "
												+ channel.getRemoteAddress());
								int i = readSelector.select(3000);

								// A reply within three seconds makes this channel the target
								// before the reply is checked, so target is set whether or not the
								// acknowledgement matches.
								if (i > 0) {
									AppLog.debug("SERV", "1 was mTarget : "
											+ (target != null ? target
													.toString() : "null")
											+ ", info : " + info.toString());
									target = new TargetConnection(
											info.name, channel,
											info.storeId, info.ip);
									DebugHelper.log("Target machine : "
											+ target.toString());
									AppLog.debug("SERV", "1 to be mTarget : "
											+ target.toString());

									for (SelectionKey key : readSelector
											.selectedKeys()) {
										if (key.isReadable()) {
											// 읽기 반응 실제 처리
											SocketChannel readChannel = (SocketChannel) key
													.channel();
											ByteBuffer byteBuffer = ByteBuffer
													.allocate(1024);

											// Each ready key is read once, up to 1024 bytes, and
											// only that piece is compared. A read of -1 at end of
											// stream makes the String constructor throw, and the
											// catch below drops the target.
											int cnt = readChannel.read(byteBuffer);

											byte[] bytes = byteBuffer
													.array();
											// Bytes are decoded with the platform default charset.
											String result = new String(
													bytes, 0, cnt);
											String myIp = getLocalIp();

											AppLog.debug(
													"SERV",
													"result : "
															+ result
															+ ", myIp : "
															+ myIp
															+ ", equals : "
															+ myIp.equals(result));
											DebugHelper
													.log("Get machine ack : "
															+ result
															+ ", myIp : "
															+ myIp);
											// The machine acknowledges by echoing our own address
											if (myIp.equals(result)) {
												// The reply must equal the local address exactly. A
												// trailing newline or padding leaves sendSucceeded
												// unchanged, although target has already been set
												// above.
												sendSucceeded = true;
												AppLog.debug("SER",
														"mSendSuccessed set to true");
												handler.post(new Runnable() {
													public void run() {
														setFormulatorConnected(true);
													}
												});
											}
										}
									}
								} else {
									// No reply within three seconds: the channel still becomes the
									// target, and reachability decides whether to keep it.
									AppLog.debug("SER", "select 3000L");
									AppLog.debug("SERV", "was mTarget : "
											+ (target != null ? target
													.toString() : "null")
											+ ", info : " + info.toString());
									target = new TargetConnection(
											info.name, channel,
											info.storeId, info.ip);
									DebugHelper.log("Target machine : "
											+ target.toString());
									AppLog.debug("SERV", "to be mTarget : "
											+ target.toString());

									// Up to five isReachable checks of one second each, about five
									// seconds at most; the loop stops at the first success.
									boolean result = false;
									for (int attempt = 0; attempt < 5; attempt++) {
										long startTime = Calendar
												.getInstance()
												.getTimeInMillis();
										result = InetAddress.getByName(
												info.ip).isReachable(1000);
										AppLog.debug(
												"SERV",
												"loop : "
														+ attempt
														+ ", isReachable : "
														+ result
														+ ", time : "
														+ (Calendar
																.getInstance()
																.getTimeInMillis() - startTime));
										if (result) {
											break;
										}
									}

									Log.v("SERV", "isReachable : " + result
											+ ", info.mServerIP : " + info.ip);
									// Clearing closes the channel, so the next finishConnect in
									// the loop condition throws and the catch shows the formulator
									// disconnected.
									if (result == false) {
										// clearTarget closes channel here, because channel is
										// now the target's channel.
										clearTarget();
									} else {
										handler.post(new Runnable() {
											public void run() {
												setFormulatorConnected(true);
											}
										});
									}
								}
								// Each pass closes its own read selector. The ready set of
								// clientKey is only updated by a select on connectSelector, which
								// runs once, so passes repeat while finishConnect keeps returning
								// true on the open channel.
								readSelector.close();
							}
						} catch (Exception e) {
							// Any failure on the worker thread drops the target, closes the
							// channel and its selectors and shows the formulator as disconnected
							// on the UI thread.
							AppLog.error("SER", e.toString(), e);
							DebugHelper.logException(e);
							target = null;
							closeQuietly(readSelector, connectSelector, channel);
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									setFormulatorConnected(false);
								}
							});
						}
					}
				}).start();

				// Returns as soon as the worker starts, without waiting for any reply.
				return true;
			}
		} catch (Exception e) {
			AppLog.error("SER", e.toString(), e);
		}

		// Reached on timeout or on an exception while opening; both null and opened objects are
		// passed, and closeQuietly skips the nulls.
		closeQuietly(openedSelector, openedChannel);
		return false;
	}

	/** Closes each of the given channels or selectors that is not null. */
	private static void closeQuietly(Closeable... opened) {
		// A failing close is logged and the loop goes on, so one failure doesn't keep the rest
		// open.
		for (Closeable c : opened) {
			try {
				if (c != null) {
					c.close();
				}
			} catch (Exception ex) {
				AppLog.error("SER", ex.toString(), ex);
			}
		}
	}

	/**
	 * Does nothing without a target. The write runs on a new thread, off the UI thread. A
	 * non-blocking write may take fewer bytes than the message, and the logged count is what was
	 * written. The message uses the platform default charset.
	 */
	public void sendMessage(final String message) {
		if (target != null) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						int remainLen = target.channel
								.write(ByteBuffer.wrap(message.getBytes()));
						AppLog.debug("SUR", "send message : " + message
								+ ", len : " + remainLen);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}

	/**
	 * Blocking probe to port 7000 of one address: it sends "COLORMASTER_CLIENT" and parses the
	 * reply as JSON. A timeout, refusal, empty reply or bad JSON all give null, and the finally
	 * block always closes the channel.
	 */
	protected JSONObject queryServerInfo(final String ip) {

		SocketChannel channel = null;
		try {
			AppLog.debug("OBJ", "try to : " + ip);
			long startTime = Calendar.getInstance().getTimeInMillis();
			channel = SocketChannel.open();
			channel.configureBlocking(true);
			AppLog.debug("FIND", "start query to " + ip);
			InetSocketAddress isa = new InetSocketAddress(ip, 7000);

			final Socket socket = channel.socket();
			// Connect and read are each limited to 1000 ms. The read below is a single read of up
			// to 1024 bytes, so only a reply that arrives in one piece parses. It goes through the
			// socket's stream, as a read on the channel itself ignores the timeout.
			socket.setSoTimeout(1000);
			socket.connect(isa, 1000);
			Charset charset = Charset.forName("UTF-8");
			channel.write(charset.encode("COLORMASTER_CLIENT"));
			ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
			// A read of -1 at end of stream becomes position 0 through Math.max, so the decoded
			// text is empty and JSONObject throws into the catch.
			byteBuffer.position(Math.max(0, socket.getInputStream().read(byteBuffer.array())));
			byteBuffer.flip();

			final String data = charset.decode(byteBuffer).toString();
			AppLog.debug("FIND", "ip : " + ip + ", call time : "
					+ (Calendar.getInstance().getTimeInMillis() - startTime)
					+ ", result : " + data);

			return new JSONObject(data);
		} catch (Exception ex) {
			AppLog.debug("FIND", "exception query to " + ip + ", cause : " + ex.toString());
			AppLog.debug("OBJ", ex.toString());

		} finally {
			if (channel != null) {
				try {
					channel.close();
				} catch (Exception ex) {
					AppLog.error("OBJ", ex.toString(), ex);
				}
			}
		}

		return null;
	}

	/**
	 * Draws a progress bar of up to max segments: steps 1 to max are reset to gray, then 1 to step
	 * are painted red, and the head of each red step before the current one is set to red-red to
	 * join it to the next. The last segment uses the "trans" head. For step 2 of 3: 1 is red with
	 * a red-red head, 2 red with red-gray, 3 gray with gray-trans.
	 */
	public void updateStepGuide(final int step, final int max) {
		Log.v("VV", "decode, step : " + step + ", max : " + max);

		final LinearLayout stepGuideLayout = (LinearLayout) findViewById(R.id.step_guide_layout);
		if (stepGuideLayout == null) {
			return;
		}

		// A step below 1 hides the guide; prepareProgressDialog passes 0 for this.
		if (step < 1) {
			stepGuideLayout.setVisibility(View.GONE);
			return;
		}

		stepGuideLayout.setVisibility(View.VISIBLE);

		for (int i = 1; i <= max; i++) { // if max 3, 1,2,3
			// Segment views are found by the name "step_layout_N"; a missing name gives id 0,
			// findViewById returns null, and these first two loops skip that segment.
			final int id = getResources().getIdentifier("step_layout_" + i,
					"id", getPackageName());
			final View layout = stepGuideLayout.findViewById(id);
			if (layout != null) {
				final View stepBody = layout.findViewById(R.id.step_body);
				final ImageView stepHead = (ImageView) layout
						.findViewById(R.id.step_head);

				if (stepBody != null) {
					stepBody.setBackgroundColor(Color.rgb(64, 64, 64));
				}

				if (stepHead != null) {
					stepHead.setImageResource((i == max) ? R.drawable.process_arrow_gray_trans : R.drawable.process_arrow_gray_gray);
				}
			}
		}

		for (int i = 1; i <= step; i++) {
			final int id = getResources().getIdentifier("step_layout_" + i,
					"id", getPackageName());
			final View layout = stepGuideLayout.findViewById(id);

			if (layout != null) {
				final View stepBody = layout.findViewById(R.id.step_body);
				final ImageView stepHead = (ImageView) layout
						.findViewById(R.id.step_head);

				if (stepBody != null) {
					stepBody.setBackgroundColor(Color.rgb(219, 32, 50));
				}

				if (stepHead != null) {
					stepHead.setImageResource((i == max) ? R.drawable.process_arrow_red_trans : R.drawable.process_arrow_red_gray);
				}
			}

			// Every step after the first recolors the previous step's head.
			if (i > 1) {

				final int preId = getResources().getIdentifier(
						"step_layout_" + (i - 1), "id", getPackageName());
				final View preLayout = stepGuideLayout.findViewById(preId);
				final ImageView prevStepHead = (ImageView) preLayout
						.findViewById(R.id.step_head);
				AppLog.debug("RES", "loop : " + i + ", max : " + max);
				if (i <= max) {
					prevStepHead.setImageResource(R.drawable.process_arrow_red_red);
				}
			}
		}

		stepGuideLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * The password is read on the UI thread in onPreExecute and checked in the background by
	 * PersonnelApi with the current store id. Success resets WRONG_PASSWORD_COUNT and runs the
	 * callback. Failure adds one to the count, stores the time and shows a toast; the lockout in
	 * requirePassword reads both. The password dialog is not closed here.
	 */
	protected void verifyPassword(final View passwordView,
			final Runnable successCallback) {
		new AsyncTask<Integer, Void, Boolean>() {
			private String password = null;

			protected void onPreExecute() {
				showProgressDialog();

				password = ((EditText) passwordView
						.findViewById(R.id.admin_password_et)).getText()
						.toString();
			};

			protected void onPostExecute(Boolean succeeded) {
				dismissProgressDialog();

				if (succeeded == true) {
					PreferenceStore.putInt(BaseConnectActivity.this,
							"WRONG_PASSWORD_COUNT", 0);
					successCallback.run();
				} else {
					int count = PreferenceStore.getInt(
							BaseConnectActivity.this, "WRONG_PASSWORD_COUNT", 0);
					PreferenceStore.putInt(BaseConnectActivity.this,
							"WRONG_PASSWORD_COUNT", count + 1);
					PreferenceStore.putLong(
							BaseConnectActivity.this,
							"WRONG_PASSWORD_TIME",
							Calendar.getInstance().getTimeInMillis());

					ToastHelper.makeToast(BaseConnectActivity.this,
							R.string.invalid_password, Toast.LENGTH_SHORT)
							.show();
				}
			};

			@Override
			protected Boolean doInBackground(Integer... params) {
				return PersonnelApi.authenticate(BaseConnectActivity.this,
						getStoreId(), password, getProgressDialog());
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] {});
	}

	public void requirePassword(final Runnable successCallback) {
		// Lock out for 30 minutes after five wrong passwords
		if (PreferenceStore.getInt(this, "WRONG_PASSWORD_COUNT", 0) >= 5) {
			long now = Calendar.getInstance().getTimeInMillis();
			long then = PreferenceStore.getLong(this, "WRONG_PASSWORD_TIME",
					now);

			// The window is measured from the last wrong attempt: with the fifth wrong entry at
			// minute 0, every try until minute 30 is refused. After that the count goes back to 0,
			// so five more wrong entries lock again. A missing time defaults to now and locks.
			if (now - then < 1000 * 60 * 30) {
				Toast.makeText(BaseConnectActivity.this,
						getString(R.string.WrongPasswordInput), Toast.LENGTH_SHORT)
						.show();

				return;
			} else {
				PreferenceStore.putInt(this, "WRONG_PASSWORD_COUNT", 0);
			}
		}

		final LayoutInflater inflater = getLayoutInflater();
		// passwordView is a shared field that showUrlDialog also assigns, so it holds the view of
		// whichever of these dialogs was built last.
		passwordView = inflater.inflate(R.layout.dialog_enter_password, null);
		passwordView.findViewById(R.id.btn_dialog_margin).setVisibility(
				View.VISIBLE);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(passwordView)
				.setCancelable(false);
		final AlertDialog dialog = builder.create();

		final EditText passwordEditText = (EditText) passwordView
				.findViewById(R.id.admin_password_et);
		passwordEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Enter runs the same verification as Next.
		passwordEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					verifyPassword(passwordView, successCallback);
					return true;
				}

				return false;
			}
		});

		passwordView.findViewById(R.id.btn_dialog_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						verifyPassword(passwordView, successCallback);
					}
				});

		passwordView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						DialogManager.getInstance().dismiss();
					}
				});

		// The view has just been inflated and has not been laid out yet when its height is read.
		dialogOriginalHeight = passwordView.getHeight();
		AppLog.debug("FF", "mDialogOriginalHeight : " + dialogOriginalHeight);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}

				return false;
			}
		});

		// Clears activeDialogView when the dialog goes away, whatever closed it.
		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activeDialogView = null;
			}
		});

		dialog.setCancelable(false);
		DialogManager.getInstance().show(dialog);

		onDialogShown(dialog, true);
	}

	/**
	 * Accepts exactly six characters; any other length is ignored. Enter submits and leaves the
	 * dialog open, Next submits and closes it, and close or back just dismisses.
	 */
	public void showUntactEntryDialog(final UntactCallback callback) {
		final LayoutInflater inflater = getLayoutInflater();
		untactView = inflater.inflate(R.layout.dialog_enter_untact, null);

		untactView.findViewById(R.id.btn_dialog_margin).setVisibility(
				View.VISIBLE);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(untactView)
				.setCancelable(false);
		final AlertDialog dialog = builder.create();

		final EditText passwordEditText = (EditText) untactView
				.findViewById(R.id.untact_et);
		passwordEditText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					String str = passwordEditText.getText().toString();
					if (str.length() == 6) {
						callback.onSubmit(str);
						return true;
					}
				}

				return false;
			}
		});

		untactView.findViewById(R.id.btn_dialog_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						String str = passwordEditText.getText().toString();
						if (str.length() == 6) {
							callback.onSubmit(str);
							DialogManager.getInstance().dismiss();
						}
					}
				});

		untactView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						DialogManager.getInstance().dismiss();
					}
				});

		dialogOriginalHeight = untactView.getHeight();
		AppLog.debug("FF", "mDialogOriginalHeight : " + dialogOriginalHeight);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}

				return false;
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activeDialogView = null;
			}
		});

		dialog.setCancelable(false);
		DialogManager.getInstance().show(dialog);

		onDialogShown(dialog, true);
	}

	/**
	 * The access URL is noted when the dialog opens. On dismiss in MainActivity, a different
	 * stored URL calls onSetupComplete. Next saves the text as ACCESS_URL, close goes back without
	 * saving, and the default button only refills the field.
	 */
	protected void showUrlDialog() {
		final LayoutInflater inflater = getLayoutInflater();
		final String url = PreferenceStore.getAccessUrl(this);
		passwordView = inflater.inflate(R.layout.dialog_enter_url, null);

		passwordView.findViewById(R.id.btn_dialog_margin).setVisibility(
				View.VISIBLE);

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(passwordView)
				.setCancelable(false);
		final AlertDialog dialog = builder.create();

		final EditText settingText = (EditText) passwordView
				.findViewById(R.id.admin_data_access_url);
		final String oldUrl = PreferenceStore.getString(this, "ACCESS_URL",
				"server.example");
		settingText.setText(oldUrl);
		settingText.setSelection(oldUrl.length());
		settingText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		settingText.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true for Enter consumes the key, so it neither saves nor inserts text.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}

				return false;
			}
		});

		passwordView.findViewById(R.id.btn_dialog_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						String text = settingText.getText().toString();
						PreferenceStore.putString(BaseConnectActivity.this,
								"ACCESS_URL", text);
						showAdminOptions();
					}
				});

		passwordView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						showAdminOptions();
					}
				});

		passwordView.findViewById(R.id.url_set_to_default).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						settingText.setText("server.example");
						settingText.setSelection(settingText.getText().toString().length());
					}
				});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					showAdminOptions();
					return true;
				}

				return false;
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activeDialogView = null;
				if (!(BaseConnectActivity.this instanceof MainActivity)) {
					return;
				}

				// Re-run setup when the access URL was changed
				String newUrl = PreferenceStore
						.getAccessUrl(BaseConnectActivity.this);
				if (newUrl.equals(url) == false) {
					((MainActivity) BaseConnectActivity.this)
							.onSetupComplete();
				}
			}
		});

		dialog.setCancelable(false);
		DialogManager.getInstance().show(dialog);
		onDialogShown(dialog, true);
	}

	/**
	 * Starts with nothing selected, so Next is disabled. Each button click marks that button and
	 * binds Next to callback; the callback reads which button was chosen from the dialogView tag.
	 */
	protected void setupSelectableButtons(final View dialogView,
			final View[] buttons, final OnClickListener callback) {
		updateSelection(dialogView, buttons, null, callback);

		for (View b : buttons) {
			b.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					updateSelection(dialogView, buttons, v, callback);
					DebugHelper.logClick(v);
				}
			});
		}
	}

	protected void showLanguageDialog() {
		final LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(
				R.layout.dialog_language_options, null);
		dialogView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						showAdminOptions();
					}
				});

		// A button whose id is missing from the layout is null; updateSelection skips nulls.
		final View[] buttons = new View[] {
				dialogView.findViewById(R.id.language_options_english),
				dialogView.findViewById(R.id.language_options_korean),
				dialogView.findViewById(R.id.language_options_spanish),
				dialogView.findViewById(R.id.language_options_french),
				dialogView.findViewById(R.id.language_options_german),
				dialogView.findViewById(R.id.language_options_italian),
				dialogView.findViewById(R.id.language_options_china),
				dialogView.findViewById(R.id.language_options_dutch),
				dialogView.findViewById(R.id.language_options_turkish),
				dialogView.findViewById(R.id.language_options_arabic),
				dialogView.findViewById(R.id.language_options_greek),
				dialogView.findViewById(R.id.language_options_polish),
				dialogView.findViewById(R.id.language_options_russian) };

		setupSelectableButtons(dialogView, buttons, new OnClickListener() {

			@Override
			public void onClick(View v) {
				DebugHelper.logClick(v);
				// The tag holds the id of the selected button set by updateSelection. Next is only
				// enabled after a selection, so the tag is set when this runs. Ids map to language
				// indexes 0 to 12 in button order.
				int selectedView = (Integer) dialogView.getTag();
				switch (selectedView) {
				case R.id.language_options_english:
					setLanguage(0);
					break;
				case R.id.language_options_korean:
					setLanguage(1);
					break;
				case R.id.language_options_spanish:
					setLanguage(2);
					break;
				case R.id.language_options_french:
					setLanguage(3);
					break;
				case R.id.language_options_german:
					setLanguage(4);
					break;
				case R.id.language_options_italian:
					setLanguage(5);
					break;
				case R.id.language_options_china:
					setLanguage(6);
					break;
				case R.id.language_options_dutch:
					setLanguage(7);
					break;
				case R.id.language_options_turkish:
					setLanguage(8);
					break;
				case R.id.language_options_arabic:
					setLanguage(9);
					break;
				case R.id.language_options_greek:
					setLanguage(10);
					break;
				case R.id.language_options_polish:
					setLanguage(11);
					break;
				case R.id.language_options_russian:
					setLanguage(12);
					break;
				}

				DialogManager.getInstance().dismiss();
				onLanguageChanged();
			}
		});

		final Dialog dialog = DebugHelper.createViewDialog(this, dialogView);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back closes the picker and returns to the admin options.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					DialogManager.getInstance().dismiss();
					showAdminOptions();
					return true;
				}

				return false;
			}
		});

		dialog.setCancelable(false);
		DialogManager.getInstance().show(dialog);
		onDialogShown(dialog, true);
	}

	protected void showResolutionDialog() {
		// Machine mode always opens camera 1; otherwise the saved CAMERA_FACING is used as the
		// camera id. The camera is released once its sizes are read.
		final int facing = ((MainActivity.context.isMachineMode()) ? 1
				: PreferenceStore.getInt(this, "CAMERA_FACING", 0));
		final Camera cam = Camera.open(facing);
		final Camera.Parameters param = cam.getParameters();
		final List<Camera.Size> sizeList = param.getSupportedPictureSizes();
		final ArrayList<String> resolutions = new ArrayList<String>();

		// Offer the first supported size plus a few common resolutions
		for (Camera.Size size : sizeList) {
			// The first supported size is always offered; after that only 1920x1080, 1280x720,
			// 1368x768 and 640x480 are added when the camera reports them.
			if (resolutions.size() == 0)
				resolutions.add("" + size.width + "X" + size.height);
			else if (size.width == 1920 && size.height == 1080)
				resolutions.add("" + size.width + "X" + size.height);
			else if (size.width == 1280 && size.height == 720)
				resolutions.add("" + size.width + "X" + size.height);
			else if (size.width == 1368 && size.height == 768)
				resolutions.add("" + size.width + "X" + size.height);
			else if (size.width == 640 && size.height == 480)
				resolutions.add("" + size.width + "X" + size.height);
		}

		cam.release();

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog dialog = builder
				.setItems(
						resolutions.toArray(new String[0]),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								DebugHelper.logDialogButton("resolution",
										"resolution", which);
								// The chosen "WIDTHXHEIGHT" text is split on "X" and both parts
								// are saved, which getResolutionText reads back. Any dismissal
								// reopens the admin options.
								String resolution = resolutions.get(which);
								final int width = Integer.parseInt(resolution.split("X")[0]);
								final int height = Integer.parseInt(resolution.split("X")[1]);

								PreferenceStore.putInt(BaseConnectActivity.this, "CAMERA_RESOLUTION_WIDTH", width);
								PreferenceStore.putInt(BaseConnectActivity.this, "CAMERA_RESOLUTION_HEIGHT", height);
							}
						}).create();

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				showAdminOptions();
			}
		});

		DialogManager.getInstance().show(dialog);
	}

	/**
	 * Four options: stylist management, access URL, language and camera resolution. Stylist
	 * management is hidden in the no-internet version and needs a password before
	 * StylistListActivity opens. The two spinners save timeout values as well.
	 */
	protected void showAdminOptions() {
		final LayoutInflater inflater = getLayoutInflater();

		final View dialogView = inflater.inflate(R.layout.dialog_admin_option,
				null);
		final View[] adminOptionsButtons = new View[] {
				dialogView.findViewById(R.id.admin_option_manage_stylist),
				dialogView.findViewById(R.id.admin_option_reset_url),
				dialogView.findViewById(R.id.admin_option_select_language),
				dialogView.findViewById(R.id.admin_option_select_camera_resolution) };

		TextView resolutionText = (TextView) dialogView
				.findViewById(R.id.admin_option_select_camera_resolution);
		resolutionText.setText(getResolutionText());

		Log.v("VV", "showAdmin, isNoInternetVersion(): "
				+ isNoInternetVersion());
		if (isNoInternetVersion()) {
			dialogView.findViewById(R.id.admin_option_manage_stylist)
					.setVisibility(View.GONE);
		}

		setupSelectableButtons(dialogView, adminOptionsButtons,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						// The admin dialog is dismissed before the chosen dialog opens.
						DialogManager.getInstance().dismiss();
						switch ((Integer) dialogView.getTag()) {
						case R.id.admin_option_reset_url:
							showUrlDialog();
							break;

						case R.id.admin_option_select_language:
							showLanguageDialog();
							break;

						case R.id.admin_option_select_camera_resolution:
							showResolutionDialog();
							break;

						case R.id.admin_option_manage_stylist:
							requirePassword(new Runnable() {

								@Override
								public void run() {
									startActivityForResult(new Intent(
											BaseConnectActivity.this,
											StylistListActivity.class),
											12938);
								}
							});
							break;
						}
					}
				});

		// Both spinners offer 1 to 20; position p stores p + 1, so position 0 saves 1.
		final ArrayAdapter<String> timeOutAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, new String[] { "1",
						"2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
						"12", "13", "14", "15", "16", "17", "18", "19", "20" });
		final ArrayAdapter<String> readTimeOutAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_list_item_1, new String[] { "1",
						"2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
						"12", "13", "14", "15", "16", "17", "18", "19", "20" });
		final Spinner timeOutSpinner = (Spinner) dialogView
				.findViewById(R.id.time_out_spinner);
		final Spinner readTimeOutSpinner = (Spinner) dialogView
				.findViewById(R.id.read_time_out_spinner);
		final TextView timeOutView = (TextView) dialogView
				.findViewById(R.id.time_out_tv);
		final TextView readTimeOutView = (TextView) dialogView
				.findViewById(R.id.read_time_out_tv);

		// Listeners are set before the adapters and saved selections, so the selection made at
		// startup also writes its value back.
		timeOutSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				timeOutView.setText("" + (position + 1));
				PreferenceStore.putInt(BaseConnectActivity.this, "TIME_OUT",
						position + 1);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		readTimeOutSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						readTimeOutView.setText("" + (position + 1));
						PreferenceStore.putInt(BaseConnectActivity.this,
								"READ_TIME_OUT", position + 1);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		timeOutSpinner.setAdapter(timeOutAdapter);
		readTimeOutSpinner.setAdapter(readTimeOutAdapter);

		final int timeOut = PreferenceStore.getInt(this, "TIME_OUT", 3);
		final int readTimeOut = PreferenceStore.getInt(this, "READ_TIME_OUT",
				5);
		// Saved values select position value - 1; the defaults 3 and 5 select positions 2 and 4.
		timeOutSpinner.setSelection(timeOut - 1);
		readTimeOutSpinner.setSelection(readTimeOut - 1);
		timeOutView.setText("" + timeOut);
		readTimeOutView.setText("" + readTimeOut);

		dialogView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						DialogManager.getInstance().dismiss();
						onAdminClosed();
					}
				});

		Dialog dialog = DebugHelper.createViewDialog(this, dialogView);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}

				return false;
			}
		});

		dialog.setCancelable(false);
		DialogManager.getInstance().show(dialog);
		onDialogShown(dialog, false);
	}

	/**
	 * Without an active Wi-Fi connection it only shows a toast; otherwise it shows the remembered
	 * list, or scans when that list is empty.
	 */
	protected void retrySearch() {
		if (isWifiConnected() == false) {
			ToastHelper.makeToast(this, R.string.WIFI_is_not_connected, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		showServerSelectDialog();
	}

	/**
	 * Fills the given dialog with the mixing guide for code. Type 5 reads chromashineData; other
	 * types read formulatorJson. sendCode is the code sent to the machine, and its first letter
	 * sets the image mode.
	 */
	protected void showFormulationDialog(String code, String to,
			final boolean resume, final Dialog dialog, final int step,
			int maxStep, final int type, String colorCode,
			final int selectedMl, // ml 양
			final boolean hasOunces, final boolean hasAdditives) {
		final View dialogView;

		String fromTo = code;

		AppLog.debug("HKYU", "showDialog : " + colorCode);

		final String sendCode = colorCode;
		String formulationGuideString = null;
		String imageOne = null;
		String imageTwo = null;
		// The colorCode parameter is kept as sendCode, and the variable is reused for the table's
		// CODE.
		colorCode = null;

		try {
			AppLog.debug("CCC", "type : " + type);
			if (type == 5) {
				// fromTo is code with every match of `to` removed. `to` is used as a regex here.
				fromTo = fromTo.replaceAll(to, "");
				JSONObject obj = null;
				if (chromashineData.has(to)) {
					final JSONObject fromObj = chromashineData
							.getJSONObject(to);
					if (fromObj.has(fromTo)) {
						obj = fromObj.getJSONObject(fromTo);
					}
				}

				AppLog.debug("FKFK", "fromTo : " + fromTo + ", obj : " + obj);
				// A missing chromashine entry gets a placeholder with a warning text, two image
				// names and CODE "00000".
				if (obj == null) {
					obj = new JSONObject();
					obj.put("Formulation", "CHROMASHINE FORMULATION NEEDED!");
					obj.put("Image1", "JPEG-1");
					obj.put("Image2", "JPEG-3");
					obj.put("CODE", "00000");
				}

				colorCode = obj.getString("CODE");
				formulationGuideString = obj.getString("Formulation");
				formulationGuideString = formulationGuideString.trim()
						.replaceAll(" +", " ");
				imageOne = obj.getString("Image1");
				imageTwo = obj.getString("Image2");
			} else {
				JSONObject obj = null;
				if (formulatorJson.has(code)) {
					obj = formulatorJson.getJSONObject(code);
				} else {
					// Unknown codes starting with "1M" reuse the "1M1N" entry. Others copy "11N1N"
					// through a toString round trip, so writing the warning into Formulation
					// leaves the shared table unchanged.
					if (code.startsWith("1M")) {
						obj = formulatorJson.getJSONObject("1M1N");
					} else {
						obj = new JSONObject(formulatorJson.getJSONObject("11N1N").toString());
						obj.put("Formulation",
								"THIS IS NOT RIGHT FORMULATION!");
					}
				}

				colorCode = obj.getString("CODE");
				formulationGuideString = obj.getString("Formulation");
				formulationGuideString = formulationGuideString.trim()
						.replaceAll(" +", " ");
				imageOne = obj.getString("Image1");
				imageTwo = obj.getString("Image2");
			}
		} catch (Exception e) {
			// Any JSON failure leaves the guide text and image names null; the dialog is still
			// built without them.
			e.printStackTrace();
		}

		AppLog.debug("FO", "code : " + colorCode);
		AppLog.debug("FO", "formulationGuideString : "
				+ formulationGuideString);

		// The prelighten layout is used when the table has a Prelighten for fromTo. For type 5,
		// fromTo has the target text removed, so it is looked up without it.
		if (hasPrelighten(fromTo)) {
			LayoutInflater inflater = getLayoutInflater();
			dialogView = inflater.inflate(R.layout.dialog_mixing_prelighten,
					null);
			final TextView prelightenTextView = (TextView) dialogView.
					findViewById(R.id.tv_prelighten);
			prelightenTextView
					.setText(getPrelightenMessage(fromTo));

			final TextView prelightenTitleText = (TextView) dialogView
					.findViewById(R.id.tv_prelighten_title);
			String prelightenTitle = getPrelightenTitle(fromTo);
			if (prelightenTitleText != null)
				prelightenTitleText.setText(prelightenTitle);
		} else {
			getTarget();

			LayoutInflater inflater = getLayoutInflater();
			dialogView = inflater.inflate(R.layout.dialog_mixing, null);
		}

		final TextView formulationGuide = (TextView) dialogView
				.findViewById(R.id.formulation_guide_text);
		final ImageView imageView1 = (ImageView) dialogView.findViewById(R.id.image_1);
		final ImageView imageView2 = (ImageView) dialogView.findViewById(R.id.image_2);
		final TextView imageView1Title = (TextView) dialogView
				.findViewById(R.id.timing_title_1);
		final TextView imageView2Title = (TextView) dialogView
				.findViewById(R.id.timing_title_2);

		final TextView mixingCodeText = (TextView) dialogView
				.findViewById(R.id.mixing_code);
		// Tablets put the CODE on its own line; phones keep it after a comma.
		if (mixingCodeText != null) {
			if (hasPrelighten(fromTo)) {
				if (type == 5) {
					mixingCodeText.setText(getString(R.string.To) + " : " + to);
				} else {
					mixingCodeText.setText(getString(R.string.FromTo) + " : "
							+ fromTo);
				}
			} else {
				String codeText = "";

				if (type != 5) {
					if (isTablet()) {
						codeText = getString(R.string.FromTo) + " : " + fromTo
								+ "\nCODE : " + sendCode;
					} else {
						codeText = getString(R.string.FromTo) + " : " + fromTo
								+ ", CODE : " + sendCode;
					}
				} else {
					if (isTablet()) {
						codeText = getString(R.string.To) + " : " + to
								+ "\nCODE : " + sendCode;
					} else {
						codeText = getString(R.string.To) + " : " + to
								+ ", CODE : " + sendCode;
					}
				}

				mixingCodeText.setText(codeText);
			}
		}

		// The first letter of the send code tells the recipe kind
		int mode = 0;
		// "S" and "D" match the prefixes processFormulation uses for types 1 and 2. sendCode must
		// not be empty.
		if (sendCode.substring(0, 1).equals("S")) {
			mode = 1;
		} else if (sendCode.substring(0, 1).equals("D")) {
			mode = 2;
		}

		// In mode 1 the first image is colorlock and the second is jpeg_5 titled Room Temp.
		// Otherwise the last digit of the name picks the drawable, so "JPEG-3" gives jpeg_3, and a
		// name ending in anything outside 1 to 5 leaves the view unset.
		boolean image1Shown = false;
		if (imageView1 != null) {
			if (!TextUtils.isEmpty(imageOne)) {
				if (mode == 1) {
					imageView1.setImageResource(R.drawable.colorlock);
					imageView1Title.setVisibility(View.GONE);
					image1Shown = true;
				} else if (imageOne.endsWith("1")) {
					imageView1.setImageResource(R.drawable.jpeg_1);
					image1Shown = true;
				} else if (imageOne.endsWith("2")) {
					imageView1.setImageResource(R.drawable.jpeg_2);
					image1Shown = true;
				} else if (imageOne.endsWith("3")) {
					imageView1.setImageResource(R.drawable.jpeg_3);
					image1Shown = true;
				} else if (imageOne.endsWith("4")) {
					imageView1.setImageResource(R.drawable.jpeg_4);
					image1Shown = true;
				} else if (imageOne.endsWith("5")) {
					imageView1.setImageResource(R.drawable.jpeg_5);
					image1Shown = true;
				}
			} else {
				imageView1.setVisibility(View.GONE);
			}
		}

		// The image row is hidden only when neither image was set; a matched second image keeps it
		// even if the first failed.
		boolean imagesShown = true;
		if (imageView2 != null) {
			if (!TextUtils.isEmpty(imageTwo)) {
				if (mode == 1) {
					imageView2.setImageResource(R.drawable.jpeg_5);
					imageView2Title.setText(getString(R.string.Room_Temp));
				} else if (imageTwo.endsWith("1")) {
					imageView2.setImageResource(R.drawable.jpeg_1);
				} else if (imageTwo.endsWith("2")) {
					imageView2.setImageResource(R.drawable.jpeg_2);
				} else if (imageTwo.endsWith("3")) {
					imageView2.setImageResource(R.drawable.jpeg_3);
				} else if (imageTwo.endsWith("4")) {
					imageView2.setImageResource(R.drawable.jpeg_4);
				} else if (imageTwo.endsWith("5")) {
					imageView2.setImageResource(R.drawable.jpeg_5);
				} else {
					imagesShown = image1Shown;
				}
			} else {
				imageView2.setVisibility(View.GONE);
				imagesShown = image1Shown;
			}
		} else {
			imagesShown = image1Shown;
		}

		if (imagesShown == false) {
			final View timingImages = dialogView.findViewById(R.id.mixing_images_layout);
			if (timingImages != null) {
				timingImages.setVisibility(View.GONE);
			}
		}

		// Guide text is scaled to ounces or grams for selectedMl by CameraFormulationFragment,
		// with " + ADDITIVES" appended when hasAdditives. With no text, the guide shows only the
		// additives line or is hidden.
		if (TextUtils.isEmpty(formulationGuideString) == false
				|| formulationGuide == null) {
			final View guideLayout = dialogView
					.findViewById(R.id.mixing_guide_layout);
			if (guideLayout != null) {
				guideLayout.setVisibility(View.VISIBLE);
			}

			if (formulationGuide != null) {
				final String additivesText = (hasAdditives ? " + "
						+ getString(R.string.ADDITIVES) : "");

				AppLog.debug("GG", "hasAdditive : " + hasAdditives
						+ ", addirtives : " + additivesText);

				if (hasOunces) {
					formulationGuide.setText(CameraFormulationFragment
							.scaleFormulaToOunces(formulationGuideString,
									selectedMl)
							+ additivesText);
				} else {
					formulationGuide.setText(CameraFormulationFragment
							.scaleFormulaToGrams(formulationGuideString,
									selectedMl)
							+ additivesText);
				}

			}
		} else {
			final View guideLayout = dialogView
					.findViewById(R.id.mixing_guide_layout);
			if (guideLayout != null) {
				if (hasAdditives) {
					guideLayout.setVisibility(View.VISIBLE);
					formulationGuide.setVisibility(View.VISIBLE);

					String additivesText = " + "
							+ getString(R.string.ADDITIVES);

					formulationGuide.setText(additivesText);
				} else {
					guideLayout.setVisibility(View.GONE);
				}
			}
		}

		View closeButton = dialogView.findViewById(R.id.btn_dialog_close);
		if (closeButton != null)
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					DebugHelper.logClick(v);
					dialog.dismiss();
				}
			});

		// The dialog passed in takes this view as content; processFormulation shows it through
		// DialogManager afterwards.
		dialog.setContentView(dialogView);
	}

	/**
	 * With no remembered machines it scans at once. Otherwise it lists them; entries that fail to
	 * parse are skipped.
	 */
	public void showServerSelectDialog() {
		final JSONArray array = PreferenceStore
				.getPrevConnectedServers(BaseConnectActivity.this);

		if (array.length() == 0) {
			searchAllServers();
			return;
		}

		// A local list, separate from the static scan table read by getServerList.
		ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
		for (int i = 0; i < array.length(); i++) {
			try {
				final JSONObject server = array.getJSONObject(i);
				servers.add(new ServerInfo(server.getString("NAME"), server
						.getString("IP"), server.getInt("PORT"), server
						.getInt("STORE_ID")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(BaseConnectActivity.this)
				.setNegativeButton(R.string.Cancel, null).setPositiveButton(
						R.string.SearchAll,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Keep only the current target in the remembered list, then rescan
								final JSONArray array = PreferenceStore.getPrevConnectedServers(BaseConnectActivity.this);
								PreferenceStore.clearPrevConnectedServer(BaseConnectActivity.this);

								// Search All keeps only remembered entries whose name and IP match
								// the current target, then scans. With no target the whole
								// remembered list is cleared.
								if (target != null) {
									final JSONArray newList = new JSONArray();
									for (int i = 0; i < array.length(); i++) {
										try {
											final JSONObject obj = array.getJSONObject(i);
											if (obj.getString("NAME").equals(
													target.name)) {
												if (obj.getString("IP").equals(
														target.ip)) {
													PreferenceStore
															.addPrevConnectedServer(
																	BaseConnectActivity.this,
																	obj);
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								searchAllServers();
							}
						});

		builder.setAdapter(new ServerAdapter(BaseConnectActivity.this,
				android.R.layout.select_dialog_singlechoice,
				servers.toArray(new ServerInfo[0])) {
		}, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppLog.debug("TEST", "which : " + which);
				AlertDialog alertDialog = (AlertDialog) dialog;
				Object obj = alertDialog.getListView().getAdapter()
						.getItem(which);
				if (obj != null) {
					ServerInfo info = (ServerInfo) obj;
					DebugHelper.logListItemClick(info);
					// Tapping the machine already in use does nothing; connectToServer would
					// otherwise close and reopen the same channel.
					if (info.equals(target)) {
						return;
					}

					connectToServer(info, false);
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		DialogManager.getInstance().show(alertDialog);
	}

	public void showUntactDialog(JSONObject obj, boolean isPersonal) {
		AppLog.debug("RR", "showUntactDialgo, transaction : " + obj);
		final LayoutInflater inflater = getLayoutInflater();
		untactView = inflater.inflate(R.layout.dialog_show_untact, null);

		untactView.findViewById(R.id.btn_dialog_margin).setVisibility(
				View.VISIBLE);

		final ImageView imageView = (ImageView) untactView
				.findViewById(R.id.iv_untact_image);
		final ProgressBar spinner = (ProgressBar) untactView
				.findViewById(R.id.pb_untact_image);

		// Personal records show the image for FK_PERSONNEL_FILE_ID from the cache or download it.
		// Other records show the cached upload_img.jpg from HexUtil's cache path.
		if (isPersonal) {
			try {
				final int fileId = obj.getInt("FK_PERSONNEL_FILE_ID");
				shareFile = ImageLoader.getImageFile(fileId);
				AppLog.debug("RR", "fileId : " + fileId + ", file : "
						+ shareFile + ", exist : " + shareFile.exists());
				if (shareFile.exists()) {
					Bitmap bm = BitmapFactory.decodeFile(shareFile.toString());
					imageView.setImageBitmap(bm);
					spinner.setVisibility(View.GONE);
				} else {
					// Download the image and cache it only when the whole body arrived
					new AsyncTask<Integer, Void, Boolean>() {

						@Override
						protected Boolean doInBackground(Integer... params) {

							try {
								final int id = params[0];
								final URL imageUrl = new URL(PersonnelApi.getPersonImageUrlById(BaseConnectActivity.this, id));

								DebugHelper.log("----> START : "+imageUrl);
								final HttpsURLConnection conn = (HttpsURLConnection) imageUrl.openConnection();
								conn.addRequestProperty("Authorization", "bearer "+PersonnelApi.createAuthToken());
								DebugHelper.log("<---- CONN : "+imageUrl);
								final int resCode = conn.getResponseCode();
								// The image is cached only when the "length" header equals the
								// bytes read. A missing header leaves avail at -1, so the file is
								// never written and the spinner keeps running.
								final String lengthHeader = conn.getHeaderField("length");
								AppLog.debug("image", "responseCode : "+resCode+", contentLength: "+lengthHeader);
								final InputStream input = new BufferedInputStream(conn.getInputStream());
								int avail = -1;
								if (!TextUtils.isEmpty(lengthHeader)) {
									avail = Integer.parseInt(lengthHeader);
								}

								shareFile = ImageLoader.getImageFile(id);
								// Reads in chunks of up to 819200 bytes into memory before
								// comparing the total.
								byte[] buffer = new byte[8192 * 100];
								final ByteArrayOutputStream baos = new ByteArrayOutputStream();
								int totalByteSize = 0;
								while (true) {
									final int byteSize = input.read(buffer);
									if (byteSize <= 0)
										break;

									totalByteSize += byteSize;
									AppLog.debug("image", "read : " + byteSize+ ", totalByteSize  : " + totalByteSize + ", buffer :  " + buffer.length);

									baos.write(buffer, 0, byteSize);
								}

								final byte[] data = baos.toByteArray();
								final int length = data.length;
								DebugHelper.log("<---- DOWN : "+imageUrl);

								conn.disconnect();

								AppLog.debug("image", "avail : " + avail+ ", length : " + length);
								if (avail == length) {
									final FileOutputStream fos = new FileOutputStream(shareFile);
									fos.write(data);
									fos.flush();
									fos.close();
									DebugHelper.log("----- COMP : "+imageUrl);

									return true;
								} else {
									DebugHelper.log("----- FAIL avail : " + avail
											+ ", length : " + length+" : "+imageUrl);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							return false;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							if (result != null && result == true) {
								// shareFile is reset to the cached file once the download
								// succeeds, since the share button reads this field.
								shareFile = ImageLoader.getImageFile(fileId);
								try {
									Bitmap bm = BitmapFactory
											.decodeFile(shareFile.toString());
									imageView.setImageBitmap(bm);
									spinner.setVisibility(View.GONE);
								} catch (Exception e) {

								}
							}
						}
					}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Integer[] { fileId });
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			final File tmpDir = new File(HexUtil.getCachePath());
			tmpDir.mkdirs();

			shareFile = new File(tmpDir, "upload_img.jpg");

			final Bitmap bm = BitmapFactory.decodeFile(shareFile.toString());
			imageView.setImageBitmap(bm);
			spinner.setVisibility(View.GONE);
		}

		final TextView idText = (TextView) untactView
				.findViewById(R.id.tv_untact_id);
		final TextView colorText = (TextView) untactView
				.findViewById(R.id.tv_untact_color);
		try {
			String id = obj.getJSONObject("TRANSACTIONSERVICES")
					.getJSONObject("TRANSACTIONSERVICE")
					.getString("MIXER_TRANSACTION_ID");

			// Shows the first three and last three characters of the transaction id, so
			// "ABC123456XYZ" becomes "ABCXYZ".
			idText.setText(id.substring(0, 3)
					+ id.substring(id.length() - 3, id.length()));

			final String colorCode = obj.getJSONObject("TRANSACTIONSERVICES")
					.getJSONObject("TRANSACTIONSERVICE")
					.getString("COLOR_CODE");

			// The first two level+tone groups are the from and to colors
			final Pattern p = Pattern.compile("\\d+[a-zA-Z]+");
			// For "P6N8GW3X3" the matches are "6N", "8GW" and "3X"; the first two give "6N ->
			// 8GW", and later matches are ignored.
			final Matcher matcher = p.matcher(colorCode);

			String fromCode = "", toCode = "";
			while (matcher.find()) {
				AppLog.debug("RR", "group : " + matcher.group() + ", start : "
						+ matcher.start() + ", end : " + matcher.end());

				if (TextUtils.isEmpty(fromCode)) {
					fromCode = matcher.group();
				} else {
					if (TextUtils.isEmpty(toCode)) {
						toCode = matcher.group();
					}
				}
			}

			colorText.setText(fromCode + " -> " + toCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(untactView)
				.setCancelable(false);
		final AlertDialog dialog = builder.create();


		untactView.findViewById(R.id.btn_dialog_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);

						DialogManager.getInstance().dismiss();

						// Sharing happens only when the image file exists. It is copied to a
						// provider Uri, the subject uses the current customer's names, and
						// FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the stream.
						if (shareFile.exists()) {
							final Intent shareIntent = new Intent(
									Intent.ACTION_SEND);

							Uri shareUri = getShareUri(shareFile);

							final TextView idText = (TextView) untactView
									.findViewById(R.id.tv_untact_id);
							final TextView colorText = (TextView) untactView
									.findViewById(R.id.tv_untact_color);

							String subject = MainActivity.currentCustomer.lastName
									+ " "
									+ MainActivity.currentCustomer.firstName
									+ "'S CHI COLOR MASTER SIMULATION RESULT";

							String description = "\u318dUntact ID : "
									+ idText.getText().toString() + "\n"
									+ "\u318dCOLOR : "
									+ colorText.getText().toString();

							shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
							shareIntent.putExtra(Intent.EXTRA_TITLE, subject);
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									description);

							shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							shareIntent
									.putExtra(Intent.EXTRA_STREAM, shareUri);
							shareIntent.setType("*/*");

							startActivity(shareIntent);
						}
					}
				});

		untactView.findViewById(R.id.btn_dialog_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						DialogManager.getInstance().dismiss();
					}
				});

		dialogOriginalHeight = untactView.getHeight();
		AppLog.debug("FF", "mDialogOriginalHeight : " + dialogOriginalHeight);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}

				return false;
			}
		});

		dialog.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activeDialogView = null;
			}
		});

		dialog.setCancelable(false);
		DialogManager.getInstance().show(dialog);

		onDialogShown(dialog, true);
	}

	/**
	 * A plain information dialog; Next and back both close it.
	 */
	public void showSemiDemiGuide() {
		final LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(
				R.layout.dialog_semi_demi_guide, null);

		final Dialog dialog = DebugHelper.createViewDialog(this, dialogView);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					return true;
				}

				return false;
			}
		});

		dialog.setCancelable(false);

		dialogView.findViewById(R.id.btn_dialog_next).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						DebugHelper.logClick(v);
						DialogManager.getInstance().dismiss();
					}
				});

		DialogManager.getInstance().show(dialog);
		onDialogShown(dialog, false);
	}

	/**
	 * Does nothing in the no-internet version. Only one task runs at a time, so a call made while
	 * one is running is dropped along with its callback.
	 */
	protected void waitForInternet(final Runnable callback) {
		if (isNoInternetVersion())
			return;

		if (progressTask == null) {
			progressTask = new AsyncTask<Void, Object, Void>() {
				private ProgressDialog progressDialog = null;

				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Checks once a second. The first failed check opens a cancelable progress
					// dialog, and once the internet is back the dialog is closed and the callback
					// runs on the UI thread.
					while (PersonnelApi.isInternetAvailable() == false) {
						publishProgress("");
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					progressTask = null;

					if (callback != null) {
						callback.run();
					}
				}

				@SuppressWarnings("deprecation")
				@Override
				protected void onProgressUpdate(Object... values) {
					if (progressDialog == null) {
						try {
							progressDialog = ProgressDialog
									.show(BaseConnectActivity.this, null,
											getString(R.string.ConnectInternet),
											true, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		}
	}

	/**
	 * Resets every other button to the plain look, highlights the selected one, stores its id in
	 * the dialog tag and binds Next to callback. With no selection Next is disabled. Null buttons
	 * are skipped.
	 */
	protected void updateSelection(final View dialogView, View[] buttons,
			View selectedView, final View.OnClickListener callback) {
		for (View v : buttons) {
			if (v == null || v == selectedView)
				continue;

			v.setBackgroundResource(R.drawable.btn_select);
		}

		final Button nextButton = (Button) dialogView
				.findViewById(R.id.btn_dialog_next);
		AppLog.debug("CK", "next : " + nextButton + ", seelected : "
				+ selectedView);
		if (selectedView != null) {
			selectedView.setBackgroundResource(R.drawable.btn_select_red);
			dialogView.setTag(selectedView.getId());

			if (nextButton != null) {
				DebugHelper.setButtonState(nextButton, true);
				nextButton.setOnClickListener(callback);
			}
		} else {
			if (nextButton != null) {
				DebugHelper.setButtonState(nextButton, false);
				nextButton.setEnabled(false);
			}
		}
	}

	/**
	 * Parses the TARGET_SERVER JSON that connectToServer saved and reconnects without a progress
	 * dialog. Missing keys or bad JSON are logged and skipped.
	 */
	protected void restoreTargetServer() {
		final String str = PreferenceStore.getString(
				BaseConnectActivity.this, "TARGET_SERVER", null);
		AppLog.debug("FKF", "str : " + str);
		if (!TextUtils.isEmpty(str)) {
			try {
				final JSONObject server = new JSONObject(str);
				String ip = server.getString("IP");
				String name = server.getString("NAME");
				int port = server.getInt("PORT");
				int storeId = server.getInt("STORE_ID");

				connectToServer(new ServerInfo(name, ip, port, storeId), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Step 0 hides the step guide through updateStepGuide.
	 */
	protected void prepareProgressDialog() {
		updateStepGuide(0, 0);
	}

	/**
	 * In machine mode recipes collect in finishJson and the last step hands them to another app;
	 * otherwise SendRecipeTask sends the recipe.
	 */
	protected void finishTransaction(Dialog dialog, String code, String to,
			int step, int maxStep, final int type, String sendCode,
			boolean remakeDialog, int selectedMl, boolean hasOunces,
			String transactionId, String altColorCode, boolean hasAdditive) {
		AppLog.debug("SER", "isFromMachine()  " + isMachineMode());
		if (isMachineMode()) {
			try {
				final JSONArray array;
				// Step 0 starts a new record: customer and stylist names default to "SALON GUEST",
				// notes are empty, and CUSTOMER_ID is the current customer's or 1.
				if (step == 0 || finishJson == null) {
					String customerName = PreferenceStore.getString(
							BaseConnectActivity.this, "CUSTOMER_NAME", "SALON GUEST");
					String stylistName = PreferenceStore.getString(
							BaseConnectActivity.this, "STYLIST_NAME", "SALON GUEST");

					finishJson = new JSONObject();
					finishJson.put("CUSTOMER_NAME", customerName);
					finishJson.put("STYLIST_NAME", stylistName);
					finishJson.put("NOTES", "");
					finishJson
							.put("CUSTOMER_ID", (MainActivity.currentCustomer != null) ? MainActivity.currentCustomer.personnelId
									: 1);

					array = new JSONArray();

					final JSONObject obj = new JSONObject();

					// A non-empty altColorCode is recorded in place of sendCode.
					if (TextUtils.isEmpty(altColorCode)) {
						obj.put("COLOR_CODE", sendCode);
					} else {
						obj.put("COLOR_CODE", altColorCode);
					}

					obj.put("MIXER_TRANSACTION_ID", transactionId);
					array.put(obj);

				} else {
					array = finishJson.getJSONArray("RECIPTS");
					final JSONObject obj = new JSONObject();
					if (TextUtils.isEmpty(altColorCode)) {
						obj.put("COLOR_CODE", sendCode);
					} else {
						obj.put("COLOR_CODE", altColorCode);
					}

					obj.put("MIXER_TRANSACTION_ID", transactionId);
					array.put(obj);
				}

				finishJson.put("RECIPTS", array);
				AppLog.debug(
						"MA",
						"count : " + step + ", total : " + maxStep
								+ ", mFinishToMachine : "
								+ finishJson.toString(4));

				// After the last step, hand the recipes back to the machine app
				if (step == maxStep - 1) {
					// With maxStep 3 the steps are 0, 1 and 2; step 2 sends all three recipes and
					// finishAffinity closes this task's activities.
					final Intent finishIntent = new Intent(Intent.ACTION_MAIN);
					finishIntent.setClassName("com.lghnh.colormaster",
							"com.lghnh.colormaster.activities.HomeActivity");
					finishIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					finishIntent.putExtra("COLOR_FORMULATION_ITEM",
							finishJson.toString());
					startActivity(finishIntent);

					finishAffinity();
				} else {
					// Showing and then dismissing runs the dialog's dismiss handling without
					// leaving it on screen.
					dialog.show();
					dialog.dismiss();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

		new SendRecipeTask(this, hasAdditive, remakeDialog, dialog, code, to, step,
				maxStep, type, sendCode, selectedMl, hasOunces, altColorCode,
				transactionId).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
	}

	/**
	 * Builds the code sent to the machine from the colors, the amount, the thickener, the volume and any
	 * additives. In machine mode the code is handed to finishTransaction. Otherwise a code of "0"
	 * or "00000" shows the guide dialog locally, and any other code is passed on to be sent.
	 */
	public void processFormulation(String code, String from, String to,
			int selectedMl, // ml 양
			int volumeIndex, String additive1, int additiveMl1, String additive2,
			int additiveMl2, String additive3, int additiveMl3, int type,
			int thickenerType,
			final Dialog dialog, final int step, final int maxStep,
			final boolean hasOunces, String transactionId,
			final String[] additives, final Integer[] additiveCounts) {
		try {
			JSONObject result = null;
			AppLog.debug("CCC", "type : " + type);
			String colorCode = "";
			String sendCode = "";

			if (type == 5) {
				// The code is "C", the from level, a number chosen by the target name, then "CS";
				// a target name not listed adds no number.
				String realFrom = "C" + from;
				if ("DANGEROUSLY RED".equals(to)) {
					realFrom += 17;
				} else if ("ORANGE YOU OBSESSED".equals(to)) {
					realFrom += 14;
				} else if ("MELLOW MY YELLOW".equals(to)) {
					realFrom += 18;
				} else if ("PEARL WHITE".equals(to)) {
					realFrom += 27;
				} else if ("GRASS ROOTS".equals(to)) {
					realFrom += 13;
				} else if ("OUT OF THE BLUE".equals(to)) {
					realFrom += 15;
				} else if ("VIVA VIOLET".equals(to)) {
					realFrom += 16;
				} else if ("SHADES OF GRAY".equals(to)) {
					realFrom += 12;
				} else if ("JUST PEACHY".equals(to)) {
					realFrom += 23;
				} else if ("LA LA LAVENDER".equals(to)) {
					realFrom += 20;
				} else if ("MINT TO BE".equals(to)) {
					realFrom += 26;
				} else if ("TOTALLY TEAL".equals(to)) {
					realFrom += 22;
				} else if ("YOUR FUCHSIA LOOKS BRIGHT".equals(to)) {
					realFrom += 25;
				} else if ("WILD WATERMELON".equals(to)) {
					realFrom += 19;
				} else if ("ROSE GOLD".equals(to)) {
					realFrom += 21;
				} else if ("SUB LIME".equals(to)) {
					realFrom += 24;
				}

				realFrom += "CS";

				AppLog.debug("CODE", "selectedML : " + selectedMl);
				// The amount is sent as selectedMl + 2. For example, from "8", to "ROSE GOLD",
				// selectedMl 3 and volumeIndex 1 give "C821CS5X2".
				sendCode = realFrom + (selectedMl + 2) + "X";

				// Volume indexes 0 to 3 map to digits "1" to "4". Any other index appends nothing, which
				// makes the code one character shorter.
				switch (volumeIndex) {
				case 0:
					sendCode += "1";
					break;
				case 1:
					sendCode += "2";
					break;
				case 2:
					sendCode += "3";
					break;
				case 3:
					sendCode += "4";
					break;
				}

				// colorCode comes from the chromashine table. A missing entry leaves it "", which
				// is neither "0" nor "00000", so outside machine mode the code still goes on to
				// finishTransaction.
				try {
					if (chromashineData.has(to)) {
						final JSONObject fromObj = chromashineData
								.getJSONObject(to);
						if (fromObj.has(from)) {
							result = fromObj.getJSONObject(from);
							colorCode = result.getString("CODE");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					colorCode = "";
				}

				AppLog.debug("FKFK", "fromTo : " + code + ", obj : " + result);
			} else {
				JSONObject root = formulatorJson;
				if (root.has(code)) {
					result = root.getJSONObject(code);
				} else {
					result = root.getJSONObject("11N1N");
				}

				colorCode = result.getString("CODE");
				AppLog.debug("CODE", "selectedML : " + selectedMl);
				// A "50-" from color loses that prefix and its final N, W or R becomes GN, GW or
				// GR, so "50-6N" becomes "6GN". Only the target side switches the prefix.
				String conFrom = from;
				if (from.contains("50-")) {
					conFrom = from.replaceAll("50-", "");
					if (conFrom.endsWith("N")) {
						conFrom = conFrom.substring(0, conFrom.length() - 1) + "GN";
					} else if (conFrom.endsWith("W")) {
						conFrom = conFrom.substring(0, conFrom.length() - 1) + "GW";
					} else if (conFrom.endsWith("R")) {
						conFrom = conFrom.substring(0, conFrom.length() - 1) + "GR";
					}
				}

				// A "50-" target switches the code prefix from P to G
				boolean isAdditive = false;
				String conTo = to;
				if (to.contains("50-")) {
					conTo = to.replaceAll("50-", "");
					if (conTo.endsWith("N")) {
						conTo = conTo.substring(0, conTo.length() - 1) + "GN";
					} else if (conTo.endsWith("W")) {
						conTo = conTo.substring(0, conTo.length() - 1) + "GW";
					} else if (conTo.endsWith("R")) {
						conTo = conTo.substring(0, conTo.length() - 1) + "GR";
					}
					isAdditive = true;
				}

				AppLog.debug("CAA", "from : " + from + ", conFrom : " + conFrom
						+ ", to : " + to + ", conTo : " + conTo);

				// For example, type 0, from "6N", to "50-8W", selectedMl 1, thickenerType 0 and
				// volumeIndex 2 give "G6N8GW3X3". Types other than 0 to 2 leave the prefix empty, and only
				// the thickener and volume characters follow.
				switch (type) {
				case 0:
					sendCode = (isAdditive ? "G" : "P");
					sendCode += conFrom;
					sendCode += conTo;
					sendCode += (selectedMl + 2);
					break;
				case 1:
					sendCode = "S";
					sendCode += conFrom;
					sendCode += conTo;
					sendCode += (selectedMl + 2);
					break;
				case 2:
					sendCode = "D";
					sendCode += conFrom;
					sendCode += conTo;
					sendCode += (selectedMl + 2);
					break;
				default:
					break;
				}

				// Thickener 0 (gel) appends "X". Every other thickener appends "Y".
				switch (thickenerType) {
				case 0:
					sendCode += "X";
					break;
				default:
					sendCode += "Y";
					break;
				}

				switch (volumeIndex) {
				case 0:
					sendCode += "1";
					break;
				case 1:
					sendCode += "2";
					break;
				case 2:
					sendCode += "3";
					break;
				case 3:
					sendCode += "4";
					break;
				}
			}

			boolean hasAdditive = false;
			AppLog.debug("CACA", "additive1 : " + additive1+ ", addtive1ML : " + additiveMl1);
			// Each filled slot, in order 1 to 3, adds its letter and amount + 1, so "Red" with
			// additiveMl1 0 adds "E1".
			if (!TextUtils.isEmpty(additive1)) {
				StringBuilder sb = new StringBuilder();
				sb.append(sendCode);
				sb.append(getAdditiveCode(additive1));
				sb.append((additiveMl1 + 1));

				sendCode = sb.toString();
				hasAdditive = true;
			}

			AppLog.debug("CACA", "additive2 : " + additive2+ ", addtive2ML : " + additiveMl2);
			if (!TextUtils.isEmpty(additive2)) {
				sendCode += getAdditiveCode(additive2) + (additiveMl2 + 1);
				hasAdditive = true;
			}

			AppLog.debug("CACA", "additive3 : " + additive3+ ", addtive3ML : " + additiveMl3);
			if (!TextUtils.isEmpty(additive3)) {
				sendCode += getAdditiveCode(additive3) + (additiveMl3 + 1);
				hasAdditive = true;
			}

			// Each named additive adds "M", its number, "Q" and count + 1, so "Gold" with count 2
			// adds "M4Q3". Unlisted names add nothing, additiveCounts must be at least as long as
			// additives, and these entries leave hasAdditive unchanged.
			if (additives != null && additives.length > 0) {
				for (int i = 0; i < additives.length; i++) {
					if (additives[i].equalsIgnoreCase("Beige")) {
						sendCode += "M1Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Blue-Ash")) {
						sendCode += "M2Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Clear")) {
						sendCode += "M3Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Gold")) {
						sendCode += "M4Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Orange")) {
						sendCode += "M5Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Red")) {
						sendCode += "M6Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Blue")) {
						sendCode += "M7Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Violet")) {
						sendCode += "M8Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Black")) {
						sendCode += "M9Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Darkest-Brown")) {
						sendCode += "M10Q" + (additiveCounts[i] + 1);
					} else if (additives[i].equalsIgnoreCase("Medium-Brown")) {
						sendCode += "M11Q" + (additiveCounts[i] + 1);
					}
				}
			}

			AppLog.debug("CODE", "code : " + colorCode + ", sendCode : " + sendCode);
			AppLog.debug("CE", "getTargetServer() : " + getTarget()
					+ ", code : " + colorCode);

			// In machine mode the local guide is skipped and every code goes to finishTransaction.
			if (isMachineMode() == false) {
				// No formulation code: show the guide dialog locally
				if ("0".equals(colorCode) || "00000".equals(colorCode)) {
					AppLog.debug("CCC", "case 1, code : " + colorCode);

					showFormulationDialog(code, to, true, dialog, step,
							maxStep, type, sendCode, selectedMl, hasOunces,
							hasAdditive);

					DialogManager.getInstance().show(dialog);
					AppLog.debug("CCC", "case 1, show dialog!");

					return;
				}

				getTarget();
			}

			// altColorCode is null, so the built sendCode is what gets recorded.
			finishTransaction(dialog, code, to, step, maxStep, type, sendCode,
					true, selectedMl, hasOunces, transactionId, null,
					hasAdditive);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Compares the stored access URL with one fixed marker URL. This mode hides stylist management
	 * and makes waitForInternet return at once.
	 */
	public boolean isNoInternetVersion() {
		return ("https://no.internet.version"
				.equals(PreferenceStore.getAccessUrl(this)));
	}

	/**
	 * Only an active Wi-Fi network counts; mobile data or no network gives false.
	 */
	public boolean isWifiConnected() {
		ConnectivityManager cm = (ConnectivityManager) this
				.getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo userNetwork = cm.getActiveNetworkInfo();
		if (userNetwork != null && userNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
			return userNetwork.isConnected();
		} else {
			return false;
		}
	}
}
