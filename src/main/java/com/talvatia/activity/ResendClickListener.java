/*
 * Send Again button on a failed transfer. It resets the dialog to its sending look and asks the
 * activity to start the whole transaction again with every value the failed SendRecipeTask held.
 */
package com.talvatia.activity;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;

class ResendClickListener implements View.OnClickListener {
	
	final SendRecipeTask sendTask;
	
	final ImageView icon;
	final TextView title;
	final TextView subTitle;
	final Button btn;
	final Button btn_2;
	
	ResendClickListener(
			SendRecipeTask sendTask,
			ImageView icon,
			TextView title,
			TextView subTitle,
			Button btn,
			Button btn_2){
		this.sendTask = sendTask;
		this.icon = icon;
		this.title = title;
		this.subTitle = subTitle;
		this.btn = btn;
		this.btn_2 = btn_2;
	}

	
	@Override
	public void onClick(View v) {
		DebugHelper.logClick(v);
		icon.setImageResource(R.drawable.formulator_icon);
		title.setText(R.string.sending_to_the_dispenser);
		// INVISIBLE keeps the subtitle's space in the layout; SendRecipeTask.onPostExecute makes
		// it visible again when a result comes in.
		subTitle.setVisibility(View.INVISIBLE);
		
		// The main button is disabled and the second hidden so they cannot be tapped while the new
		// attempt starts.
		btn.setEnabled(false);
		btn_2.setVisibility(View.GONE);
		
		AppLog.debug("GG", "3, hasAdditive : "
				+ sendTask.hasAdditive);
		sendTask.activity.finishTransaction(sendTask.sourceDialog, sendTask.code
				, sendTask.to, sendTask.step, sendTask.maxStep, sendTask.type
				, sendTask.colorCode, false, sendTask.selectedMl
				, sendTask.hasOunces,sendTask.transactionId,sendTask.altColorCode, sendTask.hasAdditive);
	}
}
