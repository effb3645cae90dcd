/*
 * Worker for one group of host numbers. It pings each address built on the task's first three
 * octets, adds the reachable ones to the shared foundIps and records every number in the shared
 * triedOctets. Progress is reported after each address, and the thread stops before the next one
 * once the task's progressDialog is null.
 */
package com.talvatia.activity;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;

import com.torrilor.hairapp.util.AppLog;

class PingHostRunnable implements Runnable{

	final NetworkScanTask task;
	final ArrayList octets;
	final String[] ipParts;
	final ArrayList foundIps;
	final ArrayList triedOctets;

	PingHostRunnable(NetworkScanTask task, ArrayList octets, String[] ipParts, ArrayList foundIps, ArrayList triedOctets) {
		this.task = task;
		this.octets = octets;
		this.ipParts = ipParts;
		this.foundIps = foundIps;
		this.triedOctets = triedOctets;
	}

	@Override
	public void run() {
		for(int i = 0; i < octets.size(); i++){
			if(task.progressDialog == null) return;
										String host =
												ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + "." + octets.get(i);
				AppLog.debug("FFFFFF", "try ip : " +
						ipParts[0] + "." + ipParts[1] + "." + ipParts[2] + "." +
						String.format("%03d", octets.get(i)));
				try {
					long checkPointA = Calendar.getInstance().getTimeInMillis();
					// isReachable waits up to 1000 ms, so an unreachable host costs the full
					// second and a 30-number group can take up to about 30 s.
					Boolean isReachable = InetAddress.getByName(host).isReachable(1000);
					long checkPointB = Calendar.getInstance().getTimeInMillis();
					if(isReachable){
						AppLog.debug("FFFF", "try ip : " + host + ", gab : " + (checkPointB - checkPointA));
										/*스레드 lock을 위한 작업*/
						synchronized (foundIps){
							foundIps.add(host);
							AppLog.debug("FIND", "ips.size() : " + foundIps.size());
						}
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				// Recorded whether or not the ping threw. NetworkScanTask waits for this list to
				// reach finalSetCount.
				synchronized (triedOctets){
					triedOctets.add((Integer) octets.get(i));
				}
							// Reports against a fixed total of 253, whatever finalSetCount is.
							task.progress++;
							task.updateProgress(task.progress,253);
					}
	}
}
