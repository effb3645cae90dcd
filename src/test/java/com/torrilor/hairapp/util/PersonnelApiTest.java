/*
 * Starts a SalonServer on a free port and points the app's ACCESS_URL and STORE_ID preferences at
 * it. The tests then drive PersonnelApi the way its callers do: save a person with a photo, read
 * them back through Personnel.parse, then save, find and delete a transaction. They also check
 * what each call returns once the server is gone. The server is closed after every test.
 */
package com.torrilor.hairapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.torrilor.hairapp.model.Personnel;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.salon.SalonServer;

/** What PersonnelApi's callers rely on, against the salon server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PersonnelApiTest {
    SalonServer server;
    Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port. getPort reports that port, so ACCESS_URL can
        // only be written after the server exists.
        server = new SalonServer(0);
        DebugHelper.setContext(app);
        PreferenceStore.putString(app, "ACCESS_URL", "127.0.0.1:" + server.getPort());
        PreferenceStore.putInt(app, "STORE_ID", 7);
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void savedPeopleAndTransactionsComeBackAsTheCallersReadThem() throws Exception {
        File photo = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // savePersonnel takes the photo by file path, so a real JPEG is written to disk, and
            // the test expects a file id to come back for it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        int id = PersonnelApi.savePersonnel(app, -1, 1, 7, 2, "Ben", "Ode", "", "", "", 0, "", "5550000", "",
                "01 Jan 1990", "", photo.getPath(), null);
        assertTrue(id > 0);
        JSONArray customers = PersonnelApi.getCustomers(app, 7, null);
        Personnel ben = new Personnel();
        // The new person is read from the end of the returned array, so this relies on the server
        // listing customers in the order they were added.
        ben.parse(customers.getJSONObject(customers.length() - 1));
        assertEquals(id, ben.personnelId);
        assertEquals("Ben Ode", ben.fullName);
        assertTrue("uploaded photo", ben.personnelFileId > 0);
        assertTrue("parsed MODIFIED_DATE", ben.modifiedMillis > 0);

        JSONObject saved = PersonnelApi.saveTransaction(app, ben, 11, photo.getPath(), new String[] {"P7N8GN2X1"},
                new String[] {"0a1b2c3d-4e5f-4a6b-8c7d-8e9f0a1b2c3d"}, null);
        JSONObject service = saved.getJSONObject("TRANSACTIONSERVICES").getJSONObject("TRANSACTIONSERVICE");
        assertEquals("P7N8GN2X1", service.getString("COLOR_CODE"));
        // The lookup uses a short key rather than the full saved identifier, and it still returns
        // exactly the one transaction.
        JSONArray found = PersonnelApi.getUntactTransactions(app, "0a1c3d", null);
        assertEquals(1, found.length());
        assertEquals(saved.getInt("PK_TRANSACTION_ID"), found.getJSONObject(0).getInt("PK_TRANSACTION_ID"));
        assertEquals("Dana Reyes", found.getJSONObject(0).getString("STYLIST_NAME"));
        assertEquals(1, PersonnelApi.getTransactionServices(app, saved).length());
        assertTrue(PersonnelApi.deleteTransaction(app, saved));
        // Deleting the same transaction a second time returns false.
        assertFalse(PersonnelApi.deleteTransaction(app, saved));
        assertTrue(PersonnelApi.deletePerson(app, id));
    }

    @Test
    public void aWrongPasswordOrAnUnreachableServerFails() {
        // The wrong password gives false even though the server is running, so false on its own
        // does not mean the server is down.
        assertFalse(PersonnelApi.authenticate(app, 7, "4321", null));
        assertTrue(PersonnelApi.authenticate(app, 7, "1234", null));
        // Once the server is closed, each call reports failure without throwing: null from the
        // reads, -1 from savePersonnel and false from deletePerson.
        server.close();
        assertNull(PersonnelApi.getStore(app, 7, null));
        assertNull(PersonnelApi.getCustomers(app, 7, null));
        assertEquals(-1, PersonnelApi.savePersonnel(app, -1, 1, 7, 2, "Ben", "Ode", "", "", "", 0, "", "", "", "", "", null, null));
        assertFalse(PersonnelApi.deletePerson(app, 21));
    }
}
