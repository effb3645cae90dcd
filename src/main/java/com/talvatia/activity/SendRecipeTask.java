/*
 * Sends one recipe to the dispenser server and turns the mixing dialog into a success or failure
 * screen. onPreExecute can rebuild the dialog and makes its first button a user cancel.
 * doInBackground runs sendOnce up to three times, and onPostExecute rewires the buttons unless the
 * user cancelled. sendOnce opens a channel from the saved TARGET_SERVER when the activity has no
 * target, writes a JSON message and waits on the static BaseConnectActivity.sendSucceeded flag.
 */
package com.talvatia.activity;

import android.app.Dialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.util.AppLog;
import com.talvatia.uart.DialogManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

class SendRecipeTask extends AsyncTask<String, Void, Boolean>{

	final BaseConnectActivity activity;
	final boolean hasAdditive;
	final boolean remakeDialog;
	final Dialog sourceDialog;
	final String code,to;
	final int step,maxStep,type;
	final String colorCode;
	final int selectedMl;
	final boolean hasOunces;
	final String altColorCode;
	final String transactionId;
	/**
	 * Checked first in onPostExecute, because the cancel listener that sets it also nulls dialog.
	 */
	boolean cancelled;
	/**
	 * Starts as sourceDialog in onPreExecute; each dismissing listener nulls it.
	 */
	Dialog dialog;
	
	SendRecipeTask(BaseConnectActivity activity,final boolean hasAdditive,
			final boolean remakeDialog,Dialog sourceDialog,String code,String to, final int step, final int maxStep, final int type,
			final String colorCode,final int selectedMl,final boolean hasOunces,final String altColorCode,String transId){
		this.cancelled = false;
		this.dialog = null;
		this.activity = activity;
		this.hasAdditive = hasAdditive;
		this.remakeDialog = remakeDialog;
		this.sourceDialog = sourceDialog;
		this.step = step;
		this.maxStep = maxStep;
		this.type = type;
		this.colorCode = colorCode;
		this.selectedMl = selectedMl;
		this.hasOunces = hasOunces;
		this.code = code;
		this.to = to;
		this.altColorCode = altColorCode;
		this.transactionId = transId;
	}
	
	private Boolean sendOnce() {
		Boolean ret = Boolean.FALSE;
		
		try{
			// Cleared first so that a flag left true by an earlier attempt is not taken as this
			// attempt's acknowledgement.
			BaseConnectActivity.sendSucceeded = false;
			AppLog.debug("SER", "mSendSuccessed set to false");
			AppLog.debug("SERV", "getTargetServer() : " + activity.getTarget());
			if(activity.getTarget() == null){
				String str = PreferenceStore.getString(activity, "TARGET_SERVER", null);
				AppLog.debug("SERV", "str : " + str);
				// With no saved server this attempt fails at once, though doInBackground still
				// retries.
				if(TextUtils.isEmpty(str)) return ret;

				// The saved JSON needs NAME, IP, PORT and STORE_ID; a missing key throws, is
				// logged below and counts as a failure.
				JSONObject obj = new JSONObject(str);
				BaseConnectActivity.ServerInfo target = activity.new
						ServerInfo(obj.getString("NAME"), obj.getString("IP")
								, obj.getInt("PORT"), obj.getInt("STORE_ID"));
				boolean open =  activity.openServerChannel(target);
				
				AppLog.debug("SERV", "result : " + open);
				if(!open) return open;
				// The reader thread sets target, then reads the machine's greeting into sendSucceeded:
				// send only after that, and do not take the greeting for this recipe's answer.
				for(int i = 0; i < 30 && !BaseConnectActivity.sendSucceeded; i++) Thread.sleep(100);
				// With no greeting after 30 polls of 100 ms, about 3 s, the attempt fails.
				if(!BaseConnectActivity.sendSucceeded) return ret;
				BaseConnectActivity.sendSucceeded = false;
			}
			
			// Both names fall back to SALON GUEST when nothing is saved.
			String name = PreferenceStore.getString(activity,"CUSTOMER_NAME","SALON GUEST");
			String stylistName = PreferenceStore.getString(activity,"STYLIST_NAME","SALON GUEST");
			Log.v("VV","name : " + name + ", stylistName : " + stylistName );
			JSONObject message = new JSONObject();
			message.put("CUSTOMER_NAME",name);
			message.put("STYLIST_NAME",stylistName);
			message.put("NOTES", "");
			Personnel customer = MainActivity.currentCustomer;
			// CUSTOMER_ID falls back to 1 when no current customer is set.
			message.put("CUSTOMER_ID", customer == null ? 1 : customer.personnelId);
			
			Log.v("VV","user obj : " + message.toString(4));
			
			JSONArray recipes = new JSONArray();
			JSONObject recipe = new JSONObject();
			// A non-empty altColorCode replaces colorCode: colorCode A with altColorCode B sends
			// B, while a null or empty altColorCode keeps A.
			recipe.put("COLOR_CODE",TextUtils.isEmpty(altColorCode) ? colorCode : altColorCode);
			Log.v("MAC","before, uuid : " + transactionId
					+ ", recipt : " + recipe.toString(4) +
					", has : " + recipe.has("MIXER_TRANSACTION_ID"));
			recipe.put("MIXER_TRANSACTION_ID", transactionId);
			Log.v("MAC","after, recipt : " + recipe.toString(4) +
					", has : " + recipe.has("MIXER_TRANSACTION_ID"));
			recipes.put(recipe);
			message.put("RECIPTS", recipes);
			
			activity.sendMessage(message.toString());
			AppLog.debug("MAC", "obj : " + message.toString(4));
			long current = Calendar.getInstance().getTimeInMillis();
			// wait up to 3 seconds for the send acknowledgement
			while(!BaseConnectActivity.sendSucceeded ){
				// Polls every 500 ms, so an acknowledgement is noticed up to about 500 ms late.
				if(Calendar.getInstance().getTimeInMillis() - current < 3000L){
					AppLog.debug("SER","mSendSuccessed : " + BaseConnectActivity.sendSucceeded
							+ ", (Calendar.getInstance().getTimeInMillis() - current) : "
							+ (Calendar.getInstance().getTimeInMillis() - current));
					Thread.sleep(500);	
				}else{
					return ret;
				}
			}
			// A flag seen after a sleep that crossed 3000 ms still fails: a check at 2600 ms, a
			// sleep to 3100 ms and the flag set then gives false.
			if(!(Calendar.getInstance().getTimeInMillis() - current < 3000L))
				return ret;
			else
				return Boolean.TRUE;

		}catch(Exception e){
			// Any exception, including an interrupted sleep or bad JSON, is logged and the attempt
			// returns false.
			AppLog.error("SOCKET", e.toString(), e);
		}

		return ret;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean ret = Boolean.FALSE;
		int tryCount = 0;
		// Stops at the first TRUE; each of the at most three attempts can wait several seconds.
		while(tryCount<3 && ret != null && !ret){
			ret = sendOnce();
			tryCount++;
			AppLog.debug("SEND", "result : "
					+ ret + ", count : " + tryCount);
		}
		return ret;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		AppLog.debug("CCC", "result : " + result);
		if(!cancelled){
			
			// Views are found by id on the current dialog; a dialog without dialog_mixing_btn_1 is
			// left untouched.
			Button btn =  ((Button)dialog.findViewById(R.id.dialog_mixing_btn_1));
			
			if(btn != null){
				
				Button btn_2 = ((Button)dialog.findViewById(R.id.dialog_mixing_btn_2));
				Button btn_3 = ((Button) dialog.findViewById(R.id.dialog_mixing_btn_3));
				TextView subTitle = ((TextView) dialog.findViewById(R.id.dialog_mixing_sub_title));
				ImageView icon = (ImageView) dialog.findViewById(R.id.dialog_mixing_icon);
				TextView title = (TextView) dialog.findViewById(R.id.dialog_mixing_title);
				
				subTitle.setVisibility(View.VISIBLE);
				btn.setEnabled(true);
				
				// Success shows the completion screen with a Close button. Failure shows the
				// manual-code message with Send Again and a third button that closes the dialog.
				if(result){
					
					icon.setImageResource(R.drawable.ic_complete);
					title.setText(R.string.TRANSFER_COMPLETE);
					subTitle.setText(R.string.Take_it_from_machine);
					btn.setText(R.string.CLOSE);
					btn.setBackgroundResource(R.drawable.btn_select_red);
					btn.setOnClickListener(new DismissClickListener(this));
				}else{
					icon.setImageResource(R.drawable.ic_failed);
					title.setText(R.string.TRANSFER_FAILED);
					subTitle.setText(R.string.Enter_the_following_code_in_the_manual_mode_of_the_machine);
					btn.setText(R.string.SEND_AGAIN);
					// The resend listener receives the views so it can restore the sending look
					// directly.
					btn.setOnClickListener(new ResendClickListener(this,icon,title,subTitle,btn,btn_2));
					btn_3.setVisibility(View.VISIBLE);
					btn_3.setOnClickListener(new CancelClickListener(this));
				}
				
				
			}
		}
		
	}

	@Override
	protected void onPreExecute() {
		AppLog.debug("GG", "case 2, hasAdditive : "
				+ hasAdditive + ", remakeDialog : " + remakeDialog);
		// With remakeDialog set, showFormulationDialog refills the caller's dialog and it is shown
		// again before the button is wired.
		dialog = sourceDialog;
		if(remakeDialog){
			
			activity.showFormulationDialog(code, to,false,
					dialog, step, maxStep, type, colorCode
					, selectedMl, hasOunces, hasAdditive);
			
			DialogManager.getInstance().show(dialog);
		}
		
		Button btn =  ((Button)dialog.findViewById(R.id.dialog_mixing_btn_1));
		if(btn != null){
			// While the send runs the first button acts as a cancel; onPostExecute replaces this
			// listener.
			btn.setOnClickListener(new CancelByUserClickListener(this));
		}
		
		AppLog.debug("CCC", "case 2, show dialog!");
	}
	
}
