/*
 * Builds one row per DeviceProfile from the item_device layout, reusing recycled views and
 * rewriting every field on each call. The list is held by reference and read on every getCount and
 * getView, so the list view sees changes only after the owner announces them. Item ids are plain
 * positions, so they are not stable across changes.
 */
package ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lghnh.colorformulator.R;

import java.util.List;

import app.model.DeviceProfile;

/**
 * Rows of the pairing list. Each row's ll_bluetooth view carries its Integer position as tag and
 * reports taps to the listener; the connected device's row shows selected.
 */
public class DeviceListAdapter extends BaseAdapter {
    private final Context context;
    private final List<DeviceProfile> devices;
    private final View.OnClickListener clickListener;

    /**
     * The list is not copied: changing it without notifyDataSetChanged leaves the list view with a
     * stale count.
     */
    public DeviceListAdapter(Context context, List<DeviceProfile> devices, View.OnClickListener clickListener) {
        this.context = context;
        this.devices = devices;
        this.clickListener = clickListener;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so after an insertion the same id names a different device.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old tag, listener and selected state; each is set again below,
        // so nothing leaks from the row it showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_device, parent, false);
        }
        DeviceProfile device = devices.get(position);

        View row = convertView.findViewById(R.id.ll_bluetooth);
        // The tag gives the shared listener the tapped row's index into devices.
        row.setTag(Integer.valueOf(position));
        row.setOnClickListener(clickListener);
        row.setSelected(device.isConnected());

        ((TextView) convertView.findViewById(R.id.tv_device_name)).setText(device.getName());
        ((TextView) convertView.findViewById(R.id.tv_device_address)).setText(device.getDevice().getAddress());
        return convertView;
    }
}
