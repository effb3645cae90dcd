/*
 * Loads the stylists of the current store in a background task and shows them in a grid, each with
 * a name and a cached profile image. A progress dialog covers the load; a null result or any error
 * in building the grid brings up a retry dialog. Tapping a cell marks that one item with a
 * SELECTED key and clears the key from all others, which redraws the grid with a red highlight.
 * The chosen stylist's JSON text goes to selectListener if one is set, otherwise to the host
 * activity when it is a StylistSelectActivity. Hiding the fragment empties the grid.
 */
package com.torrilor.hairapp.Fragment.Customer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.talvatia.activity.StylistSelectActivity;
import com.talvatia.uart.DialogManager;
import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.callback.ResultCallback;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ImageLoader;
import com.torrilor.hairapp.util.PersonnelApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The grid's JSON items are the only selection state, and the click handler changes them in place.
 */
public class DesignerListFragment extends Fragment {
    /**
     * When this stays null, a selection is delivered only if the host activity is a
     * StylistSelectActivity; with any other host it is dropped.
     */
    private ResultCallback selectListener = null;

    /**
     * Detaching the adapter empties the grid; getView() must be non-null, so call this only while
     * the fragment's view exists.
     */
    public void clearGrid() {
        GridView gv = (GridView) getView().findViewById(R.id.designer_grid_layout);
        gv.setAdapter(null);
    }

    /**
     * Returns this so the listener can be set in the same expression that creates the fragment.
     */
    public DesignerListFragment setSelectListener(ResultCallback listener) {
        this.selectListener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_designer, container, false);
        // Each new view starts a fresh fetch, so recreating the view reloads the list.
        loadStylists();
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        AppLog.d("GG", "hidden : "+hidden);
        // Only hiding acts here; becoming visible again does not reload, so the grid stays empty
        // until loadStylists runs again through onCreateView.
        if (hidden) {
            GridView gv = (GridView) getView().findViewById(R.id.designer_grid_layout);
            gv.setAdapter(null);
        }

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        AppLog.d("GG", "isVisibleToUser : "+isVisibleToUser);
    }

    /**
     * Each call starts an independent task with its own progress dialog; the retry dialog calls
     * this again rather than re-running a task.
     */
    private void loadStylists() {
        new AsyncTask<Void, Integer, JSONArray>() {
            ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {
                // Built on the UI thread before the background work, then passed into getStylists
                // along with the store id.
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.Waiting));
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(0);
                DialogManager.getInstance().showDialog(progressDialog);
            }

            private void showRetryDialog() {
                // Kept final so both button listeners can log the same message text.
                final String failedMessage = getString(R.string.failed_stylist);
                AlertDialog alertDialog = new AlertDialog.Builder(
                    getActivity())
                    .setMessage(failedMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DebugHelper.logDialogButton("getStylist-retry", failedMessage, which);
                            loadStylists();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            DebugHelper.logDialogButton("getStylist-retry", failedMessage, which);
                            MainActivity.context.goHome();
                        }
                    }).create();
                DialogManager.getInstance().showDialog(alertDialog);
            }

            @Override
            protected JSONArray doInBackground(Void... voids) {
                try {
                    // Any exception is turned into null, which onPostExecute handles the same way
                    // as a null result: it shows the retry dialog.
                    return PersonnelApi.getStylists(getActivity(), MainActivity.context.getStoreId(), progressDialog);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONArray array) {
                // The dialog is dismissed before the result is checked; a failed dismiss is only
                // logged, so filling the grid still goes ahead.
                if (progressDialog!=null) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (array!=null) {
                    try {
                        GridView gv = (GridView) getView().findViewById(R.id.designer_grid_layout);
                        AppLog.d("CCC", "gv : "+gv+", len : "+array.length());
                        final ArrayAdapter adapter = new ArrayAdapter<JSONObject>(getActivity(), R.layout.designer_row) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {

                                // Recycled rows are reused, so every field below must be reset for
                                // each position.
                                if (convertView == null) {
                                    convertView = (ViewGroup) getLayoutInflater().inflate(R.layout.designer_row, null);
                                }

                                try {
                                    ImageView iv = (ImageView) convertView.findViewById(R.id.designer_image);
                                    // Clears the recycled row's old bitmap so the previous
                                    // stylist's picture does not show while this one loads.
                                    iv.setImageBitmap(null);
                                    // The name shown is FIRST_NAME and LAST_NAME joined by one
                                    // space; a missing key throws and leaves the row half filled.
                                    JSONObject obj = (JSONObject) getItem(position);
                                    ((TextView) convertView.findViewById(R.id.designer_name)).setText(obj.getString("FIRST_NAME")+" "+obj.getString("LAST_NAME"));
                                    int fileId = obj.getInt("FK_PERSONNEL_FILE_ID");
                                    ImageLoader.loadImageCached(DesignerListFragment.this,getActivity(), fileId, iv, null, R.drawable.empty_profile2,R.drawable.empty_profile2,false);
                                    // The SELECTED key, written by the click handler, is the only
                                    // thing that decides the highlight colour.
                                    if (obj.has("SELECTED")) {
                                        convertView.setBackgroundColor(Color.RED);
                                    } else {
                                        convertView.setBackgroundColor(Color.TRANSPARENT);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return convertView;
                            }
                        };
                        gv.setAdapter(adapter);
                        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Logging has its own try, so a failure while copying fields does
                                // not stop the selection below.
                                try {
                                    JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
                                    AppLog.d("CACA", "obj : "+obj.toString(4));
                                    JSONObject dsObj = new JSONObject();
                                    // Only these keys are copied, and only those the item has,
                                    // each stored as a string.
                                    String keys[] = {"PK_PERSONNEL_ID", "FK_PERSONNEL_TYPE_ID", "FK_PERSONNEL_FILE_ID", "PERSONNEL_TYPE", "FK_STORE_ID"};
                                    for(int i=0;i<keys.length;i++) {
                                        String key = keys[i];
                                        if (obj.has(key)) dsObj.put(key, obj.getString(key));
                                    }
                                    DebugHelper.logItem(dsObj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Keeps exactly one item marked: with four items and a tap on
                                    // position 2, items 0, 1 and 3 lose SELECTED and item 2 gains
                                    // it.
                                    for (int i=0;i<parent.getAdapter().getCount();i++) {
                                        JSONObject obj = (JSONObject) parent.getAdapter().getItem(i);
                                        if (i==position) {
                                            obj.put("SELECTED", 1);
                                        } else {
                                            if (obj.has("SELECTED")) obj.remove("SELECTED");
                                        }
                                    }
                                    JSONObject obj = (JSONObject) parent.getAdapter().getItem(position);
                                    AppLog.d("HTP", "click designer : " + obj.toString(4));
                                    // With no listener the JSON string goes to
                                    // StylistSelectActivity; with a listener only the listener
                                    // receives it.
                                    if (selectListener==null) {
                                        FragmentActivity act = getActivity();
                                        if (act instanceof StylistSelectActivity) {
                                            ((StylistSelectActivity) act).returnSelectedDesigner(obj.toString());
                                        }
                                    } else {
                                        selectListener.onResult(obj.toString());
                                    }
                                    // Forces the rows to redraw so the new highlight shows.
                                    adapter.notifyDataSetInvalidated();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Items are added after the adapter and click listener are attached;
                        // ArrayAdapter.add notifies the grid by default, so rows appear as they
                        // are added.
                        for(int i=0;i<array.length();i++) {
                            adapter.add(array.getJSONObject(i));
                        }
                        // Returning here on success skips the retry dialog; any exception while
                        // building the grid falls through to it.
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reached when the fetch returned null or building the grid threw.
                showRetryDialog();
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
