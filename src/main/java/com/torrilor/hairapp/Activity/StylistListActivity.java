/*
 * Shows the store's stylists in a list and lets the user open, add or delete one. onCreate calls
 * loadStylists, which runs a StylistLoadTask on the thread pool; that task fetches a JSONArray
 * through PersonnelApi behind a progress dialog and then, on the main thread, puts a fresh
 * StylistAdapter on the list view. The nested listener and task classes are static and reach the
 * activity only through the adapter's loadTask.activity chain. A row tap opens
 * StylistEditActivity, and a RESULT_OK from it reloads the whole list. A successful delete also
 * reloads, and a failed load or delete offers a retry dialog.
 */
package com.torrilor.hairapp.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.CircleTransform;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 스타일리스트 목록 액티비티
 */
public class StylistListActivity extends BaseConnectActivity {

	/**
	 * Request code shared by both ways of opening StylistEditActivity, the row tap and the add
	 * button, so onActivityResult treats an edit and a new stylist alike.
	 */
	private static final int REQ_EDIT_STYLIST = 38472;

	/**
	 * Fetches the stylist list off the main thread and installs it. One instance is made per
	 * reload, and the adapter it creates keeps it as the way back to the activity.
	 */
	static class StylistLoadTask extends AsyncTask<Void, Integer, JSONArray> {

		final StylistListActivity activity;

		/**
		 * Created in onPreExecute, passed to PersonnelApi.getStylists during the fetch, then
		 * dismissed and cleared in onPostExecute.
		 */
		ProgressDialog					progressDialog	= null;

		StylistLoadTask(final StylistListActivity activity) {
			super();
			this.activity = activity;
		}

		/**
		 * Delete button of one row; it only asks for confirmation, and the position it holds is
		 * the one from the getView call that built the row.
		 */
		static class DeleteClickListener implements View.OnClickListener {
			static class DeleteConfirmListener implements
					DialogInterface.OnClickListener {
				final DeleteClickListener	clickListener;

				final String								message;

				DeleteConfirmListener(final DeleteClickListener clickListener,
						final String message) {
					this.clickListener = clickListener;
					this.message = message;
				}

				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					DebugHelper.logDialogButton("getStylist", this.message,
							which);
					try {
						// The id is read when Yes is pressed, from the adapter's item at the
						// stored position; a missing key or an out-of-range position throws and is
						// only printed, so nothing is deleted.
						final int id = this.clickListener.adapter.getItem(
								this.clickListener.position).getInt(
								"PK_PERSONNEL_ID");
						this.clickListener.adapter.deleteStylist(id);
					} catch (final Exception err) {
						err.printStackTrace();
					}
				}

			}

			final StylistAdapter	adapter;

			final int							position;

			DeleteClickListener(final StylistAdapter adapter, final int position) {
				this.adapter = adapter;
				this.position = position;
			}

			@Override
			public void onClick(final View v) {
				DebugHelper.logClick(v);
				final String message = this.adapter.loadTask.activity
						.getString(R.string.DeleteStylist);
				final AlertDialog dialog = new AlertDialog.Builder(
						this.adapter.loadTask.activity.self())
						.setMessage(message)
						.setNegativeButton(R.string.no,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										DebugHelper.logDialogButton(
												"getStylist", message, which);
									}
								})
						.setPositiveButton(R.string.yes,
								new DeleteClickListener.DeleteConfirmListener(
										this, message)).create();
				DialogManager.getInstance().showDialog(dialog);
			}

		}

		/**
		 * Deletes one stylist by id on the thread pool, with the activity's progress dialog shown
		 * from onPreExecute until onPostExecute.
		 */
		static class DeleteStylistTask extends AsyncTask<Void, Void, Boolean> {

			static class RetryDeleteListener implements
					DialogInterface.OnClickListener {

				final DeleteStylistTask	task;

				final String						message;

				RetryDeleteListener(final DeleteStylistTask task,
						final String message) {
					this.task = task;
					this.message = message;
				}

				@Override
				public void onClick(final DialogInterface dialog,
						final int which) {
					DebugHelper.logDialogButton("deletePersonnel", this.message,
							which);

					// A retry starts a new task with the same id, because an AsyncTask instance
					// can run only once.
					this.task.adapter.deleteStylist(this.task.personnelId);
				}

			}

			final StylistAdapter	adapter;

			final int							personnelId;

			DeleteStylistTask(final StylistAdapter adapter, final int personnelId) {
				super();
				this.adapter = adapter;
				this.personnelId = personnelId;
			}

			@Override
			protected Boolean doInBackground(final Void... params) {
				return PersonnelApi.deletePerson(
						this.adapter.loadTask.activity.self(), this.personnelId);
			}

			@Override
			protected void onPostExecute(final Boolean success) {
				this.adapter.loadTask.activity.dismissProgressDialog();
				// On success the whole list is fetched again by a new load task, rather than the
				// row being removed from the adapter.
				if (success.booleanValue()) {
					this.adapter.loadTask.activity.loadStylists();
				} else {
					final String message = this.adapter.loadTask.activity
							.getString(R.string.TransactionFailedMessage);
					// Yes retries the same delete through RetryDeleteListener; No only logs, so
					// the list stays as it was.
					final AlertDialog dialog = new AlertDialog.Builder(
							this.adapter.loadTask.activity.self())
							.setMessage(message)
							.setNegativeButton(R.string.no,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												final DialogInterface dialog,
												final int which) {
											DebugHelper.logDialogButton(
													"deletePersonnel", message,
													which);
										}
									})
							.setPositiveButton(R.string.yes,
									new DeleteStylistTask.RetryDeleteListener(
											this, message)).create();
					DialogManager.getInstance().showDialog(dialog);
				}
			}

			@Override
			protected void onPreExecute() {
				this.adapter.loadTask.activity.showProgressDialog();
			}

		}

		/**
		 * No button of the load-failure dialog; apart from retrying, closing the screen is the
		 * only choice offered.
		 */
		static class FinishOnClickListener implements
				DialogInterface.OnClickListener {
			final StylistLoadTask	loadTask;

			final String					message;

			FinishOnClickListener(final StylistLoadTask loadTask, final String message) {
				this.loadTask = loadTask;
				this.message = message;
			}

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				DebugHelper.logDialogButton("getStylist", this.message, which);

				this.loadTask.activity.finish();
			}
		}

		static class ItemClickListener implements View.OnClickListener {

			final StylistAdapter	adapter;

			final int							position;

			ItemClickListener(final StylistAdapter adapter, final int position) {
				this.adapter = adapter;
				this.position = position;
			}

			@Override
			public void onClick(final View v) {
				try {
					final JSONObject src = this.adapter.getItem(this.position);

					// log only the id fields of the clicked item
					final JSONObject copied = new JSONObject();
					// Only these five id fields are copied for logging, each as a string; keys the
					// item lacks are skipped.
					String[] names = { "PK_PERSONNEL_ID",
							"FK_PERSONNEL_TYPE_ID", "FK_PERSONNEL_FILE_ID",
							"PERSONNEL_TYPE", "FK_STORE_ID" };
					for (String name : names) {
						if (src.has(name)) {
							copied.put(name, src.getString(name));
						}
					}

					DebugHelper.logItem(copied);
				} catch (Exception e) {
					e.printStackTrace();
				}

				AppLog.d("HTP", "click!");
				// The editor opens even if the logging above failed, since that try block covers
				// only the logging.
				this.adapter.loadTask.activity.openStylistEditor(this.adapter
						.getItem(this.position));
			}

		}

		static class RetryLoadListener implements DialogInterface.OnClickListener {
			final StylistLoadTask	loadTask;

			final String					message;

			RetryLoadListener(final StylistLoadTask loadTask, final String message) {
				this.loadTask = loadTask;
				this.message = message;
			}

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				DebugHelper.logDialogButton("getStylist", this.message, which);
				// Retrying starts a new StylistLoadTask, which makes its own progress dialog and
				// adapter.
				this.loadTask.activity.loadStylists();
			}
		}

		/**
		 * Holds the stylist JSON objects in the order the server returned them; every listener it
		 * creates finds the activity through loadTask.
		 */
		static class StylistAdapter extends ArrayAdapter<JSONObject> {

			final StylistLoadTask	loadTask;

			StylistAdapter(final StylistLoadTask loadTask, final Context context,
					final int resource) {
				super(context, resource);
				this.loadTask = loadTask;
			}

			final void deleteStylist(final int personnelId) {
				new DeleteStylistTask(this, personnelId).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}

			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				// A new row is inflated on every call and convertView is not reused, so the
				// listeners bound below always match this position.
				final ViewGroup view = (ViewGroup) this.loadTask.activity
						.getLayoutInflater().inflate(
								R.layout.item_stylist_edit, null);
				try {
					final JSONObject item = getItem(position);

					final ImageView imvProfile = (ImageView) view
							.findViewById(R.id.imv_profile);
					final TextView tvName = (TextView) view
							.findViewById(R.id.tv_name);
					final TextView tvPhone = (TextView) view
							.findViewById(R.id.tv_phone);
					final TextView tvAddr = (TextView) view
							.findViewById(R.id.tv_address);
					final TextView tvCity = (TextView) view
							.findViewById(R.id.tv_city);
					Button btnDelete = (Button) view.findViewById(R.id.tv_delete);

					// FK_PERSONNEL_FILE_ID selects the profile image; a stylist without one reads
					// as id 0, no image. Both placeholder arguments are the same circular
					// empty-profile drawable.
					ImageLoader.loadImage(this.loadTask.activity,
							this.loadTask.activity,
							item.optInt("FK_PERSONNEL_FILE_ID"), imvProfile,
							new CircleTransform(), R.drawable.empty_profile2_circle,
							R.drawable.empty_profile2_circle);

					// A missing key shows as empty text, so the row still gets its listeners.
					tvName.setText(item.optString("FIRST_NAME") + " "
							+ item.optString("LAST_NAME"));
					tvPhone.setText(item.optString("PHONE"));
					tvAddr.setText(item.optString("ADDRESS_1") + " "
							+ item.optString("ADDRESS_2"));
					tvCity.setText(item.optString("CITY"));

					// A tap anywhere on the row opens the editor, while the delete button has its
					// own listener and takes its own taps.
					view.setOnClickListener(new ItemClickListener(this, position));

					btnDelete.setOnClickListener(new DeleteClickListener(this, position));
				} catch (final Exception err) {
					// On an error the inflated row is still returned, possibly with blank fields
					// and no listeners.
					err.printStackTrace();
				}
				return view;
			}
		}

		private void onLoadFailed() {
		}

		@Override
		protected JSONArray doInBackground(final Void... params) {

			try {
				AppLog.d("FKF", "getStylist 2");
				// Any exception, from this call or from formatting the log line, makes the task
				// return null, which onPostExecute treats as a failed load.
				JSONArray data = PersonnelApi.getStylists(
						activity, activity.getStoreId(),
					this.progressDialog);
				AppLog.d("HTP", "obj : " + data.toString(4));
				return data;
			} catch (final Exception err) {
				err.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(final JSONArray results) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			AppLog.d("FKF", "getStylist 3");
			// Null means the fetch failed: Yes retries and No closes the activity. An empty array
			// instead gives an empty list.
			if (results == null) {
				final String message = this.activity
						.self().getString(
								R.string.failed_stylist);
				final AlertDialog dialog = new AlertDialog.Builder(this.activity.self())
						.setMessage(message)
						.setPositiveButton(R.string.yes, new RetryLoadListener(this, message))
						.setNegativeButton(R.string.no, new FinishOnClickListener(this, message)).create();
				DialogManager.getInstance().showDialog(dialog);
			} else {

				try {
					final ListView listView = (ListView) this.activity
							.findViewById(R.id.list_stylist);
					// Each successful load puts a new adapter on the list, so a reload never
					// duplicates rows; items are added after setAdapter, and each add refreshes
					// the list.
					final ArrayAdapter<JSONObject> adapter = new StylistAdapter(
							this, this.activity.self(), R.layout.item_stylist_edit);
					listView.setAdapter(adapter);
					for (int index = 0; index < results.length(); index++) {
						adapter.add(results.getJSONObject(index));
					}
				} catch (final Exception err) {
					err.printStackTrace();
					onLoadFailed();
				}

			}
		}

		@Override
		protected void onPreExecute() {

			AppLog.d("FKF", "getStylist 1");
			this.progressDialog = new ProgressDialog(this.activity.self());
			this.progressDialog.setMessage(this.activity.getString(
					R.string.Waiting));
			this.progressDialog.setIndeterminate(false);
			this.progressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			this.progressDialog.setMax(0);

			DialogManager.getInstance().showDialog(this.progressDialog);
		}

	}

	/**
	 * Each call starts an independent task, so loads from onCreate, a retry, a finished delete or
	 * an editor result can overlap, and the last one to finish sets the adapter.
	 */
	final void loadStylists() {
		AppLog.d("FKF", "getStylist");
		final StylistLoadTask task = new StylistLoadTask(this);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	final void openStylistEditor(final JSONObject item) {
		// The item is sent as its JSON text under STYLIST_INFO; if toString throws, the extra is
		// null.
		String content = null;
		try {
			content = item.toString();

		} catch (final Exception err) {
			err.printStackTrace();
		}

		final Intent intent = new Intent(this, StylistEditActivity.class)
				.putExtra("STYLIST_INFO", content);
		startActivityForResult(intent, REQ_EDIT_STYLIST);
	}

	/**
	 * Returns this activity; the static nested classes call it to get the Context for dialogs and
	 * API calls.
	 */
	final StylistListActivity self() {
		return this;
	}

	/**
	 * Sizes a shown dialog to 90% of the visible display frame. A 1080x1920 frame gives a width of
	 * 972 and, when flag is false, a height of 1728; when flag is true the height wraps the
	 * content.
	 */
	@Override
	protected void onDialogShown(Dialog dialog, boolean flag) {

		Rect rect = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

		int screenWidth = (int) (rect.width() * .9);
		int screenHeight = (int) (rect.height() * .9);

		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		// The current attributes are copied first, so only width and height change.
		lp.copyFrom(dialog.getWindow().getAttributes());
		lp.width = screenWidth;
		lp.height = flag ? WindowManager.LayoutParams.WRAP_CONTENT
				: screenHeight;

		dialog.getWindow().setAttributes(lp);
		// The window is made transparent, so only the dialog's own layout background shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		AppLog.d("FKF", "onActivityResult, requestCode : " + requestCode
				+ ", resultCode : " + resultCode);

		// Only a RESULT_OK from the editor reloads; a cancelled edit keeps the current list.
		if (requestCode == REQ_EDIT_STYLIST) {
			if (resultCode == Activity.RESULT_OK) {
				loadStylists();
			}
		}
	}

	/**
	 * Add opens StylistEditActivity without a STYLIST_INFO extra, under the same request code as
	 * an edit; home closes the screen.
	 */
	public void onClick(final View v) {
		DebugHelper.logClick(v);
		switch (v.getId()) {
		case R.id.btn_add:
			startActivityForResult(
					new Intent(self(), StylistEditActivity.class),
					REQ_EDIT_STYLIST);
			break;
		case R.id.btn_home:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stylist_list);
		// However the list is left, the caller (request 12938) goes back to its admin options.
		setResult(RESULT_OK);

		// The first load starts as soon as the layout is set, so the list view already exists when
		// the task finishes.
		loadStylists();
	}

}
