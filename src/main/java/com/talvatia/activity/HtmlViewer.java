/*
 * Shows a web page full screen in the selector's layout, with only a close control, and loads
 * either a manual page in the saved language or a caller-given URL with a latitude and longitude
 * appended. When the caller gives a URL, the last known location is taken from GPS, then network,
 * then passive providers, as far as the granted permissions allow; otherwise a fixed fallback
 * position is used. Links are followed inside the same WebView.
 */
package com.talvatia.activity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;

public class HtmlViewer extends DeviceUtils {

    /**
     * On phones, writes 90% of the default display size into the window's attribute object, so
     * 720x1280 gives 648x1152; on tablets nothing is changed.
     */
    private void adjustWindowSize() {
        if (!isTablet(this)) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = (int) (display.getWidth() * 0.9);
            int height = (int) (display.getHeight() * 0.9);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = width;
            lp.height = height;
        }
    }

    /**
     * Back and close both finish with RESULT_CANCELED, and there is no other result.
     */
    public void onClick(View view) {
        DebugHelper.logClick(view);
        switch (view.getId()) {
            case R.id.back:
            case R.id.btn_close:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The selector layout is reused here; the lines below hide its title, next button and help
        // images and relabel back as a close control.
        setContentView(getLayoutInflater().inflate(R.layout.activity_html_selector, null));

        applyLocale();

        setContentView(getLayoutInflater().inflate(R.layout.activity_html_selector, null));

        final WebView webView = (WebView) findViewById(R.id.web_view);

        adjustWindowSize();

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);

        final TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.GONE);
        findViewById(R.id.next).setVisibility(View.GONE);
        final TextView back = (TextView) findViewById(R.id.back);
        back.setText(R.string.CLOSE);
        findViewById(R.id.help_img_layout).setVisibility(View.GONE);

        final String suffix;
        // Maps the saved language number to a path suffix, so 3 gives "fr" and any unlisted number
        // gives "en".
        switch(getSavedLanguage()) {
            case 2:
                suffix = "es";
                break;
            case 3:
                suffix = "fr";
                break;
            case 4:
                suffix = "de";
                break;
            case 5:
                suffix = "it";
                break;
            case 6:
                suffix = "ch";
                break;
            case 1:
                suffix = "ko";
                break;
            default:
                suffix = "en";
        }

        // Every link is loaded again in this same view; returning false also lets the WebView
        // continue its own load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        String url = this.getIntent().getStringExtra("FIND_SALON_URL");
        String reqUrl;
        // With no FIND_SALON_URL extra, the fixed manual address plus the language suffix is
        // loaded.
        if (url == null) {
            reqUrl = "https://colormaster.chi.com/manual/" + suffix;
        } else {

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // fallback position when no location is known
            double longitude = -95.42857396384338;
            double latitude = 29.99366010694988;

            try {

                // GPS is queried only with fine location; with coarse location alone, only the
                // network and passive providers are tried.
                boolean fine = android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // without any location permission the fallback position is used
                if (fine || android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // GPS needs fine location; with coarse alone the network and passive providers are asked
                    Location location = fine ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
                    if (location == null) {
                        location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (location == null) {
                        location = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    }
                    if (location != null) {
                        longitude = location.getLongitude();
                        latitude = location.getLatitude();
                    }
                }
            } catch (SecurityException ignore) {
                // a provider the granted permission does not cover refuses the lookup: the fallback position is used
            }

            // The coordinates are appended as "latitude,longitude" right after the given URL, so a
            // URL ending in "q=" becomes "q=12.5,-3.25".
            reqUrl = url + latitude + "," + longitude;
        }

        webView.loadUrl(reqUrl);
    }

}
