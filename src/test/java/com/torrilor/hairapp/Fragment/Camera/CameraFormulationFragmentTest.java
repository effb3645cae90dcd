/*
 * Tests the camera screen's formulation fragment and the static formula helpers using a
 * FormulaHost. Two tests save a visit through PersonnelApi and open it from the customer's
 * history. They follow MainActivity into CameraActivity, whose fragment in frame_menu shows one
 * row per saved colour code. The first test then edits the rows, submits, waits for each recipe at
 * the machine and checks the transaction stored on the server. The offline test calls
 * MainActivity.processFormulation directly, then checks the codes sent, the guide text and the
 * ounce and gram scaling. Each test builds host first, because tearDown closes it.
 */
package com.torrilor.hairapp.Fragment.Camera;

import static com.torrilor.hairapp.FormulaHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import app.debug.DebugHelper;

import com.lghnh.colorformulator.R;
import com.talvatia.activity.BaseConnectActivity;
import com.talvatia.uart.DialogManager;
import com.torrilor.hairapp.Activity.CameraActivity;
import com.torrilor.hairapp.Activity.MainActivity;
import com.torrilor.hairapp.FormulaHost;
import com.torrilor.hairapp.model.Personnel;
import com.torrilor.hairapp.util.PersonnelApi;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraFormulationFragmentTest {
    private FormulaHost host;

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so the next test finds MainActivity destroyed and its ports
        // closed.
        host.close();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Idles the main looper after the click, so the work the click posts has run before the
        // next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A saved visit (a permanent row with an additive and a cartridge, and a chromashine row) reopens from
     * the history as rows; bowl, volume, cream, an additive from the picker, the cartridge deleted after
     * the question, the 8 oz cap, grams; stylist; Submit saves the transaction and sends each row.
     */
    @Test
    public void savedVisitReopensEditsSavesAndSendsEachRow() throws Exception {
        host = new FormulaHost(true);
        MainActivity main = host.startMain();
        openSavedVisit(21, "visit.jpg", new String[] {"P6N8N3X2F2M4Q2", "C8N21CS2X1"}, new String[] {"a1", "a2"});
        // The new visit's card shows the time it was saved, in this device's zone.
        String saved = text(main.<ViewGroup>findViewById(R.id.horizontal_list_view).getChildAt(0), R.id.tvDate).substring(2);
        // substring(2) drops the card's first two characters before the timestamp, which must lie
        // within two minutes of now.
        assertTrue(saved, Math.abs(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(saved).getTime() - System.currentTimeMillis()) < 120000);
        CameraActivity camera = host.follow(main, CameraActivity.class).get();
        // The fragment lives in frame_menu, and its view holds one row per saved code in saved
        // order.
        CameraFormulationFragment formulation = (CameraFormulationFragment) camera.getSupportFragmentManager()
                .findFragmentById(R.id.frame_menu);
        View screen = formulation.getView();
        ViewGroup rows = screen.findViewById(R.id.formulation_items_layout);
        assertEquals(2, rows.getChildCount());
        View permanent = rows.getChildAt(0), chromashine = rows.getChildAt(1);
        assertEquals("6N->8N", text(permanent, R.id.tv_ful));
        assertEquals("8N->ROSE GOLD", text(chromashine, R.id.tv_ful));
        assertEquals("1 1/2 8N + 1 1/2 20 volume developer", text(permanent, R.id.formulation_guide_text));
        assertEquals(View.GONE, chromashine.findViewById(R.id.btn_cream).getVisibility());

        // Pressed once before the edits; the second Next further down turns the button into
        // Submit.
        click(screen, R.id.next);
        click(permanent, R.id.btn_volume_30);
        click(permanent, R.id.btn_cream);
        click(chromashine, R.id.ful_btn3);
        assertEquals("1 1/2 8N + 1 1/2 30 volume developer", text(permanent, R.id.formulation_guide_text));
        click(permanent, R.id.btn_add_addative);
        // Picking Red adds a second additive next to the GOLD one the saved code already held.
        host.pick(camera, "Red");
        ViewGroup additives = permanent.findViewById(R.id.additives_add_layout);
        assertEquals("GOLD RED", text(additives.getChildAt(0), R.id.additive_ful) + " " + text(additives.getChildAt(1), R.id.additive_ful));

        ViewGroup cartridges = permanent.findViewById(R.id.cartridges_add_layout);
        // Counted before the delete, because removing the cartridge must drop exactly three shot
        // buttons.
        int shots = formulation.shotButtons.size();
        click(cartridges.getChildAt(0), R.id.adjustment_delete);
        // The delete click only asks; the cartridge stays until the positive answer.
        assertEquals(1, cartridges.getChildCount());
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(camera.getString(R.string.DeleteQuestion), shadowOf(question).getMessage().toString());
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cartridges.getChildCount());
        assertEquals(shots - 3, formulation.shotButtons.size());

        // ful_btn5 plus button 8 on both additives reach the 8 oz cap, so another additive is
        // refused with a toast and no picker starts.
        click(permanent, R.id.ful_btn5);
        click(additives.getChildAt(0), R.id.additive_btn8);
        click(additives.getChildAt(1), R.id.additive_btn8);
        click(permanent, R.id.btn_add_addative);
        assertEquals(camera.getString(R.string.cannot_over_8oz), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(camera).peekNextStartedActivity());
        // Switching to grams rewrites the guide with 90 for each part.
        click(screen, R.id.tb_oz_gram);
        assertEquals("90 8N + 90 30 volume developer", text(permanent, R.id.formulation_guide_text));

        // The second Next shows the stylist grid, whose adapter fills from the server, and turns
        // the button into Submit.
        click(screen, R.id.next);
        assertEquals(camera.getString(R.string.S_U_B_M_I_T), text(screen, R.id.next));
        host.waitFor(() -> ((GridView) screen.findViewById(R.id.designer_grid_layout)).getAdapter() != null);
        shadowOf((GridView) screen.findViewById(R.id.designer_grid_layout)).performItemClick(0);
        click(screen, R.id.next);

        // Both codes differ from the saved ones by the edits above; the same codes must reach the
        // machine and the server.
        String[] codes = {"P6N8N6Y3F8E8", "C8N21CS4X1"};
        for (int row = 0; row < 2; row++) {
            // Final for the lambda; recipe row + 1 must arrive before mixing dialog row is
            // dismissed, and the next only after.
            final int sent = row + 1;
            host.waitFor(() -> host.machine.recipes.size() == sent);
            assertEquals(codes[row], host.machine.recipes.get(row).getJSONArray("RECIPTS").getJSONObject(0).getString("COLOR_CODE"));
            Dialog mixing = host.transferComplete();
            click(mixing.getWindow().getDecorView(), R.id.dialog_mixing_btn_1);
        }
        host.waitFor(camera::isFinishing);
        // The visit is saved back as customer 21's first transaction, with its services in row
        // order.
        JSONArray services = PersonnelApi.getCurrentStoreTransactions(host.app, 21, null).getJSONObject(0)
                .getJSONObject("TRANSACTIONSERVICES").getJSONArray("TRANSACTIONSERVICE");
        assertEquals(codes[0], services.getJSONObject(0).getString("COLOR_CODE"));
        assertEquals(codes[1], services.getJSONObject(1).getString("COLOR_CODE"));
    }

    /** A permanent row saved after a semi-permanent one keeps its own volumes. */
    @Test
    public void permanentRowAfterSemiRowOffersAllVolumes() throws Exception {
        host = new FormulaHost(true);
        MainActivity main = host.startMain();
        // A semi-permanent row comes before a permanent one: the first hides the 20 volume button,
        // and the second must still show it.
        openSavedVisit(22, "visit2.jpg", new String[] {"S6N8N3X1", "P6N8N3X2"}, new String[] {"b1", "b2"});
        CameraActivity camera = host.follow(main, CameraActivity.class).get();
        ViewGroup rows = camera.getSupportFragmentManager().findFragmentById(R.id.frame_menu).getView()
                .findViewById(R.id.formulation_items_layout);
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.btn_volume_20).getVisibility());
        assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.btn_volume_20).getVisibility());
    }

    /** Saves a visit of the customer with a photo and these rows, then opens it from the customer's history at its last row. */
    private void openSavedVisit(int customerId, String photoName, String[] codes, String[] notes) throws Exception {
        Personnel customer = new Personnel();
        // Only personnelId is set, the one field the save here needs from the customer.
        customer.personnelId = customerId;
        File photo = new File(host.app.getCacheDir(), photoName);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 30 JPEG in the cache dir; only its path is passed to the save.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PersonnelApi.saveTransaction(host.app, customer, 11, photo.getPath(), codes, notes, null);
        host.openCustomer(customerId);
        // Any code of the visit finds its card, since all of them sit in the same transaction's
        // JSON.
        host.openTransaction(codes[codes.length - 1]);
    }

    private String send(MainActivity main, String from, String to, int bowl, int volume, int type) throws Exception {
        // A dialog is handed in for the send to show; the checks later read the mixing dialog from
        // DialogManager instead.
        Dialog dialog = DebugHelper.createFullScreenDialog(main);
        // The recipe count before the call is the index of the recipe this send adds.
        int sent = host.machine.recipes.size();
        // The name is from and to joined, the same form as the 11N1N key; the string "t" + sent
        // differs on every call.
        main.processFormulation(from + to, from, to, bowl, volume, null, 0, null, 0, null, 0, type, 0, dialog, 0, 1, true,
                "t" + sent, null, null);
        host.waitFor(() -> host.machine.recipes.size() == sent + 1);
        return host.machine.recipes.get(sent).getJSONArray("RECIPTS").getJSONObject(0).getString("COLOR_CODE");
    }

    /**
     * The send codes the comments give, the unknown pair's guide (the shared 11N1N entry
     * untouched), and the bowl scaling.
     */
    @Test
    public void sendCodesGuidesAndBowlScaling() throws Exception {
        host = new FormulaHost(false);
        MainActivity main = host.startMain();
        assertEquals("G6N8GW3X3", send(main, "6N", "50-8W", 1, 2, 0));
        assertEquals("C821CS5X2", send(main, "8", "ROSE GOLD", 3, 1, 5));
        // 12N to 1N still sends a code, but the mixing dialog shows the warning text instead of a
        // guide.
        assertEquals("P12N1N2X1", send(main, "12N", "1N", 0, 0, 0));
        Dialog mixing = DialogManager.getInstance().currentDialog;
        assertEquals("THIS IS NOT RIGHT FORMULATION!", text(mixing.getWindow().getDecorView(), R.id.formulation_guide_text));
        // Looking up the unknown pair must not have written into the shared 11N1N entry.
        assertEquals("{1} 1N + {1} 10 volume developer",
                BaseConnectActivity.getFormulationJson().getJSONObject("11N1N").getString("Formulation"));

        // Each {n} is n units: at bowl 0 one unit is 2/3 oz, so {2} becomes 1 1/3, and at bowl 4
        // one unit is 3 oz.
        assertEquals("2/3 A + 1 1/3 B", CameraFormulationFragment.scaleFormulaToOunces("{1} A + {2} B", 0));
        assertEquals("3 8N + 3 developer", CameraFormulationFragment.scaleFormulaToOunces("{1} 8N + {1} developer", 4));
        // In grams one unit is 45 g at bowl 1 and 20 g at bowl 0, so {2} gives 40; the text around
        // each number stays as written.
        assertEquals("45 g + 45 g", CameraFormulationFragment.scaleFormulaToGrams("{1} oz + {1} oz", 1));
        assertEquals("20 8N + 40 developer", CameraFormulationFragment.scaleFormulaToGrams("{1} 8N + {2} developer", 0));
    }
}
