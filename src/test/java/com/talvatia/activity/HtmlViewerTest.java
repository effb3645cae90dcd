/*
 * Opens the find-salon viewer three times, each a fresh activity that rereads location: without
 * permission, with permission but no fix, and with a network fix. It checks that the map URL ends
 * with the default coordinates in the first two cases and the fix's coordinates in the third.
 */
package com.talvatia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import com.lghnh.colorformulator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HtmlViewer's find-salon page, opened as the formulation's deposit mode opens it (a map URL to end with "lat,long"). */
@RunWith(RobolectricTestRunner.class)
public class HtmlViewerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String findSalon() {
        // The URL ends in "q=", so the viewer's appended "lat,long" becomes the query.
        Intent intent = new Intent(app, HtmlViewer.class).putExtra("FIND_SALON_URL", "https://maps.google.com/?q=");
        HtmlViewer viewer = Robolectric.buildActivity(HtmlViewer.class, intent).setup().get();
        return shadowOf((WebView) viewer.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void findSalonCentresOnTheLastKnownPlaceElseTheDefault() {
        // Without location permission the default place is shown.
        assertEquals("https://maps.google.com/?q=29.99366010694988,-95.42857396384338", findSalon());

        // Permission alone changes nothing while no provider has a last known location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("https://maps.google.com/?q=29.99366010694988,-95.42857396384338", findSalon());

        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-73.25);
        // Values like 40.5 and -73.25 are exact in a double, so the appended text is predictable.
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        assertEquals("https://maps.google.com/?q=40.5,-73.25", findSalon());
    }
}
