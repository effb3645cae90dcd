/*
 * Lists Personnel records as rows with a circular photo, name, age with gender label, and birth
 * date. The row of MainActivity.currentCustomer is highlighted. search filters rows by name or
 * phone while holding a sorted copy of the full list, and sortCustomers reorders the shown rows
 * and that copy the same way. Creating a CustomerComparator stores its mode in the adapter, so
 * refresh repeats the last sort. toCircleBitmap center-crops a bitmap into a circle.
 */
package com.torrilor.hairapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.util.AgeUtils;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.CircleTransform;
import com.torrilor.hairapp.util.ImageLoader;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CustomerAdapter extends ArrayAdapter<Personnel> {

    private Context context = null;
    private int sortMode = 0;
    private int displayMode = 0;
    private ArrayList<Personnel> allCustomers = null;

    public CustomerAdapter(Context context, int resource) {
        super(context, resource);
        this.context = context;

        BitmapDrawable d = new BitmapDrawable(context.getResources(), toCircleBitmap(BitmapFactory.decodeResource(
                this.context.getResources(), R.drawable.empty_profile2)));

        d = new BitmapDrawable(context.getResources(),
                toCircleBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.empty_profile2)));
    }

    public void setDisplayMode(int value) {
        this.displayMode = value;
    }

    /**
     * The first non-empty search copies every current row into allCustomers, sorted by sortMode,
     * and later searches filter that copy. Names match without regard to case. Phones are compared
     * with the lowercased text, so digits match as typed. Empty text restores the copy in its
     * sorted order and discards it, and does nothing if no search is active.
     */
    public void search(String text) {
        AppLog.debug("SEAR", "text : " + text);

        if (TextUtils.isEmpty(text)) {
            if (allCustomers != null) {
                clear();
                addAll(allCustomers);
                allCustomers.clear();
                allCustomers = null;
            }
        } else {
            if (allCustomers == null) {
                allCustomers = new ArrayList<Personnel>();
                for (int i = 0; i < getCount(); i++) {
                    allCustomers.add(getItem(i));
                }

                Collections.sort(allCustomers, new CustomerComparator(sortMode));
            }

            clear();
            ArrayList<Personnel> filteredData = new ArrayList<Personnel>();

            for (int i = 0; i < allCustomers.size(); i++) {
                Personnel customer = allCustomers.get(i);
                AppLog.debug("SEAR", "prev, name : " + customer.fullName + ", customer.phone : " + customer.phone + ", text : " + text);

                if (customer.fullName.toLowerCase().contains(text.toLowerCase()) || customer.phone.contains(text.toLowerCase())) {
                    filteredData.add(customer);
                }
            }

            addAll(filteredData);
        }

        notifyDataSetChanged();
    }

    public void refresh() {
        sortCustomers(sortMode);
    }

    public void sortCustomers(int sortMode) {
        ArrayList<Personnel> items = new ArrayList<Personnel>();

        for (int i = 0; i < getCount(); i++) {
            Personnel customer = getItem(i);
            AppLog.debug("FKF", "prev, name : " + customer.fullName);
            items.add(customer);
        }

        // Passing sortMode to the comparator also stores it in the field, so refresh reuses it.
        // Each row is removed and then added back in sorted order.
        Collections.sort(items, new CustomerComparator(sortMode));

        for (int i = 0; i < items.size(); i++) {
            remove(items.get(i));
        }

        for (int i = 0; i < items.size(); i++) {
            Personnel customer = items.get(i);
            AppLog.debug("FKF", "after, name : " + customer.fullName);
            add(customer);
        }

        notifyDataSetChanged();

        // While a search is active, the saved full list is sorted too, so clearing the search
        // shows the new order.
        if (allCustomers != null) {
            Collections.sort(allCustomers, new CustomerComparator(sortMode));
        }
    }

    public class CustomerComparator implements Comparator<Personnel> {

        public CustomerComparator(int sortMode) {
            CustomerAdapter.this.sortMode = sortMode;
        }

        @Override
        public int compare(Personnel lhs, Personnel rhs) {
            int ret = 0;

            // Mode 0 puts the newest first by the sign of the time difference: lhs 1000 and rhs
            // 2000 give diff 1000, so ret is 1 and lhs sorts after rhs. Mode 1 sorts by name
            // ascending, ignoring case. Any other mode returns 0, and the stable sort leaves the
            // order unchanged.
            if (sortMode == 0) {
                long diff = rhs.modifiedMillis - lhs.modifiedMillis;

                if (diff < 0) {
                    ret = -1;
                } else if (diff == 0) {
                    ret = 0;
                } else {
                    ret = 1;
                }
            } else if (sortMode == 1) {
                ret = lhs.fullName.toLowerCase().compareTo(rhs.fullName.toLowerCase());
            }

            AppLog.debug("FKF", "lhs : " + lhs.fullName + ", rhs : " + rhs.fullName + ", lhs : " + lhs.modifiedMillis + ", rhs : " + rhs.modifiedMillis);

            AppLog.debug("FKF", "ret : " + ret);

            return ret;
        }
    }

    /**
     * Crops the centered square with side min(width, height), so a 300x200 input is cropped at x
     * 50, y 0 to 200x200. That square is then painted as a circle of radius 100. The input is
     * recycled unless the crop returned the same object, so callers must not use it afterwards.
     */
    public Bitmap toCircleBitmap(Bitmap bitmapimg) {

        int width = Math.min(bitmapimg.getWidth(), bitmapimg.getHeight());

        Bitmap circleBitmap = Bitmap.createBitmap(bitmapimg, (bitmapimg.getWidth() - width) / 2, (bitmapimg.getHeight() - width) / 2, width,
                width);

        if (circleBitmap != bitmapimg) {
            bitmapimg.recycle();
        }

        Bitmap sizedBitmap = Bitmap.createBitmap(width, // Width
                width, // Height
                circleBitmap.getConfig() // Config
        );

        Canvas canvas = new Canvas(sizedBitmap);  //생성된 비트맵(size)으로 캔버스 생성
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(circleBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float r = width / 2.0f;
        canvas.drawCircle(r, r, r, paint);
        circleBitmap.recycle();

        return sizedBitmap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View ret = convertView;

        if (ret == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ret = inflater.inflate(R.layout.item_customer, parent, false);
        }

        try {
            Personnel customer = getItem(position);
            ImageView imvProfile = (ImageView) ret.findViewById(R.id.imv_profile);
            TextView tv_name = (TextView) ret.findViewById(R.id.tv_name);
            TextView tv_detail = (TextView) ret.findViewById(R.id.tv_detail);
            TextView tv_birth = (TextView) ret.findViewById(R.id.tv_birth);


            AppLog.debug("FKF", "customer.name : " + customer.fullName);
            tv_name.setText(customer.fullName);
            tv_detail.setText(AgeUtils.ageFromDate(customer.birthDate) + ", " + AgeUtils.genderLabel(getContext(), customer.genderId));
            tv_birth.setText(customer.birthDate);

            // Display mode 0 loads the customer's photo with the placeholder as fallback. Any
            // other mode always shows the placeholder.
            if (displayMode == 0) {
                ImageLoader.loadImage(this, getContext(), customer.personnelFileId, imvProfile, new CircleTransform(), R.drawable.empty_profile2_circle, R.drawable.empty_profile2_circle);
            } else {
                Picasso.get()
                        .load(R.drawable.empty_profile2_circle)
                        .transform(new CircleTransform()).into(imvProfile);
            }

            // The selector is reapplied on every bind, so a recycled row does not keep an old
            // highlight. The highlight matches on personnelId.
            ret.setBackgroundResource(R.drawable.customer_selector);
            if (MainActivity.currentCustomer != null && MainActivity.currentCustomer.personnelId == customer.personnelId) {
                AppLog.debug("SEL", "MainActivity.currentCustomer.id : " + MainActivity.currentCustomer.personnelId + ", customer.id : " + customer.personnelId);
                ret.setBackgroundColor(MainActivity.context.getResources().getColor(R.color.button));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
