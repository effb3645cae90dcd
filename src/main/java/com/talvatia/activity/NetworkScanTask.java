/*
 * Scans hosts that share the first three octets of the local IP and collects the servers that
 * answer. onPreExecute shows a cancellable progress dialog. doInBackground splits host numbers
 * 1–254, minus its own and the gateway's, into nine groups and pings each group on its own
 * PingHostRunnable thread. Once every number has been tried, it queries each host that answered.
 * progressDialog doubles as the run flag, and onPostExecute shows the list only if the scan was
 * not cancelled.
 */
package com.talvatia.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.Formatter;

import app.debug.DebugHelper;

import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

class NetworkScanTask extends AsyncTask<Void, Integer, JSONArray> {
	
	final BaseConnectActivity activity;
	/**
	 * Count of pinged hosts, raised by the ping threads and reported against a total of 253.
	 */
	int progress;
	/**
	 * CancelScanClickListener sets this to null, and doInBackground and every ping thread stop
	 * when they see null.
	 */
	ProgressDialog progressDialog;
	private ArrayList<Integer> candidateOctets;
	
	NetworkScanTask(BaseConnectActivity activity) {
		this.progress = 0;
		this.progressDialog = null;
		this.candidateOctets = null;
		this.activity = activity;
	}

	@Override
	protected JSONArray doInBackground(Void... params) {
		JSONArray arr = null;
		// Without Wi-Fi the result stays null, so onPostExecute only dismisses the dialog.
		if(activity.isWifiConnected()){
			String ip = activity.getLocalIp();
	        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
	        // A null or empty local IP also gives a null result.
	        if(!TextUtils.isEmpty(ip)){
	        	arr = new JSONArray();
	        	final String ips[] = ip.split("\\.");
	        	final String gateways[] = gateway.split("\\.");
	        	DebugHelper.logElapsed(0);
	        	
	        	final ArrayList<String> foundIps = new ArrayList<String>();
	        	final HashMap<Integer, ArrayList> octetGroups = new HashMap<Integer, ArrayList>();
	        	final ArrayList<Integer> triedOctets = new ArrayList<Integer>();
	        	// Exclusion works on the last octet alone; for example, local .37 with gateway .1
	        	// drops 37 and 1.
	        	final int ownOctet = Integer.parseInt(ips[3]);
	        	final int gatewayOctet = Integer.parseInt(gateways[3]);
	        	//분류 시작
	        	//  1~240 은 30개씩 8개의 키에, 241~254 는 마지막 키에, 주소를 맵의 키 값에 대한 값으로 리스트에 저장 (자신과 게이트웨이 제외)
	        	int finalSetCount = 0;
	        	// Groups 0–7 cover 1–30, 31–60 … 211–240. finalSetCount counts the numbers kept,
	        	// e.g. 252 when own and gateway are two distinct values.
	        	for(int i = 0; i < 8; i++){
	        		ArrayList<Integer> group = new ArrayList<Integer>();
	        		int start = i * 30 + 1;
	        		for(int j = start; j < start + 30; j++){
	        			if(j == ownOctet || j == gatewayOctet)continue;
	        			finalSetCount++;
	        			group.add(j);
	        		}
	        		octetGroups.put(i, group);
	        	}
	        	ArrayList<Integer> group = new ArrayList<Integer>();
	        	// Group 8 holds the remaining 14 numbers, 241–254.
	        	for(int j = 241; j < 255; j++){
        			if(j == ownOctet || j == gatewayOctet)continue;
        			finalSetCount++;
        			group.add(j);
        		}
	        	octetGroups.put(8, group);
	        	AppLog.debug("FIND", "maps : " + octetGroups);
	        	//쓰레드 9개 가동. 쓰레드별 할당된 주소에 대해 ping을 찔러보고, 응답이 왔으면 어레이리스트에 저장. 시도한 주소는 triedOctets 에 추가
	        	for(Object obj : octetGroups.keySet()){
	        		final int groupKey = (Integer) obj;
	        		final ArrayList list = octetGroups.get(groupKey);
	        		// One thread per group, nine in all. They share foundIps and triedOctets and lock each
	        		// list while adding.
	        		Thread pingThread = new Thread(new PingHostRunnable(this, list, ips, foundIps, triedOctets));
	        		
        			pingThread.start();
	        		
	        	}
	        	//모든 쓰레드에 할당이 완료되어야 이 로직이 실행될 수 있도록 함.
	        	//기본 wait : 0.1초
	        	long current = Calendar.getInstance().getTimeInMillis();
	        	// Polls every 100 ms and ends only when the slowest ping thread has finished its
	        	// group, or at once on cancel.
	        	while(!(triedOctets.size() >= finalSetCount)){
					if(progressDialog == null){
						break;
					}
	        		AppLog.debug("FIND", "triedList : " + triedOctets.size() + ", finalSetCount : " + finalSetCount);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					AppLog.debug("FIND", "waiting : " +
							(Calendar.getInstance().getTimeInMillis() - current));
	        	}
	        	
	        	// Query phase: progress switches to i of foundIps.size(), replacing the ping-phase
	        	// total of 253. Cancelling here returns the partial array, which onPostExecute
	        	// ignores.
	        	for(int i = 0; i < foundIps.size(); i++){
					if(progressDialog == null){
						return arr;
					}
	        		//응답이 가능한 주소에 쿼리를 보내 JSONArray 에 추가하고, 리스트 기반으로 계산해서 onProgressUpdate 호출
					publishProgress(i,foundIps.size());
					String host = foundIps.get(i);
					JSONObject serverInfo = null;
					// Tries each host up to five times, 10 ms apart. The first non-null reply is
					// stored and ends the retries, and a host that never answers is left out.
					for(int j = 0; j < 5; j++){
						if(progressDialog == null){
							break;
						}
						serverInfo = activity.queryServerInfo(host);
						if(serverInfo != null){
							try {
								arr.put(serverInfo);
								break;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
	        	}
	        	
	        }
		}
		return arr;
	}

	// lets the ping threads report progress
	void updateProgress(int current, int max){
		publishProgress(current, max);
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		DialogManager.getInstance().dismiss();
		if(progressDialog != null && result != null){
			activity.showServerList(result);
		}
		// Cleared so that any ping thread still running sees null and stops.
		progressDialog = null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Updates that arrive after cancel or completion are ignored.
		if(progressDialog != null){
			progressDialog.setMax(values[1]);
			progressDialog.setProgress(values[0]);
		}
	}
	
	protected void prepareScan(){
		
		// Builds candidateOctets by comparing full address strings, which gives the same 1–254
		// list minus own and gateway.
		candidateOctets = new ArrayList();
		String ip = activity.getLocalIp();
		
		// Expects getLocalIp to return a dotted IPv4 string, since ipParts[0..2] are read
		// directly.
		String[] ipParts = ip.split("\\.");
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String gateway = Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway);
		
		//1~254
		for(int i=1; i<255; i++){
			
			String host = ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + "." + i;
			
			//자신과 라우터의 ip는 제외한다
			if( ip.equalsIgnoreCase(host) || gateway.equalsIgnoreCase(host)
					){
				continue;
			}
			
			candidateOctets.add(i);
		}
		
		progressDialog = new ProgressDialog(activity);
		  //dialog 메시지 설정
		progressDialog.setMessage(activity.getString(R.string.Waiting));
		//dialog Bar 설정
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		DialogInterface.OnClickListener listener = new CancelScanClickListener(this);
		
		// The dialog goes through DialogManager so the cancel listener can dismiss it the same
		// way.
		progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.Cancel), listener);
		progressDialog.setMax(0);
		DialogManager.getInstance().show(progressDialog);
			
		activity.onPreConnect();
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so progressDialog is already non-null when
		// the scan loops first check it; otherwise they would stop at once.
		prepareScan();
	}
}
