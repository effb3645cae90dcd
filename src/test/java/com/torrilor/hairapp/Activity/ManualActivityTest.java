/*
 * Drives the manual formula screen end to end through the shared FormulaHost harness, once with a
 * salon server and once offline. Each test starts MainActivity, follows the launched
 * ManualActivity, fills its list with the picker and developer dialogs, and checks the list rows,
 * the total size and what the fake machine receives in host.machine.recipes. The rows helper turns
 * the list into one comparable string, so a reopened formula can be checked against the list it
 * came from. The host created in a test is always closed after it.
 */
package com.torrilor.hairapp.Activity;

import static com.torrilor.hairapp.FormulaHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.talvatia.uart.DialogManager;
import com.torrilor.hairapp.FormulaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ManualActivityTest {
    /**
     * Assigned at the start of every test and closed in tearDown, so each test must create it
     * before anything can fail.
     */
    private FormulaHost host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    /**
     * Joins each row's category, label and capacity as "category label capacity;" in adapter
     * order, so two lists compare equal only with the same rows in the same order.
     */
    private static String rows(ListView list) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            JSONObject t = (JSONObject) list.getAdapter().getItem(i);
            sb.append(t.getInt("SELECTED_CATEGORY")).append(' ').append(t.getString("SELECTED_COLOR")).append(' ')
                    .append(t.getDouble("SELECTED_CAPA")).append(';');
        }
        return sb.toString();
    }

    /**
     * Opens the developer dialog, which must then be DialogManager's current dialog, picks the
     * given volume button and confirms. The new developer row starts at 1.0 oz.
     */
    private void addDeveloper(ManualActivity manual, int volumeId) {
        manual.findViewById(R.id.manual_add_developer).performClick();
        Dialog d = DialogManager.getInstance().currentDialog;
        d.findViewById(volumeId).performClick();
        d.findViewById(R.id.btn_dialog_next).performClick();
    }

    /**
     * Customer history -> manual: colour, developer stepped to 1.5 oz, additive (the pickers);
     * stylist; Submit saves and sends the formula, and the saved code reopens as the same rows.
     */
    @Test
    public void manualFormulaIsSavedSentAndReopened() throws Exception {
        host = new FormulaHost(true);
        // The grey option is stored before MainActivity starts.
        PreferenceStore.putInt(host.app, "GREY_OPTION", 50);
        MainActivity main = host.startMain();
        host.openCustomer(21);
        View root = main.getWindow().getDecorView();
        host.waitFor(() -> FormulaHost.shown(root, R.id.start_manual) != null);
        FormulaHost.shown(root, R.id.start_manual).performClick();
        ManualActivity manual = host.follow(main, ManualActivity.class).get();
        ListView list = manual.findViewById(R.id.manual_added_list);

        manual.findViewById(R.id.manual_add_color).performClick();
        host.pick(manual, "50-7N");
        addDeveloper(manual, R.id.manual_developer_volume_20);
        // Row 1 is the developer, so one plus step takes it from 1.0 to 1.5 oz.
        FormulaHost.row(list, 1).findViewById(R.id.manual_layout_item_plus).performClick();
        manual.findViewById(R.id.manual_add_adjustment).performClick();
        host.pick(manual, "Red");
        // The row categories are 0 for colour, 1 for developer and 2 for additive. The additive
        // enters at 0.01667 oz, which is 1/60 oz.
        assertEquals("0 50-7N 1.0;1 " + manual.getString(R.string.volume_20) + " 1.5;2 RED 0.01667;", rows(list));
        // The total is 1.0 + 1.5 + 0.01667 = 2.51667 oz, shown as the mixed fraction 2 31/60 oz.
        assertEquals("2 31/60 oz", text(manual.getWindow().getDecorView(), R.id.manual_added_size));

        manual.findViewById(R.id.next).performClick();
        host.waitFor(() -> manual.findViewById(R.id.designer_grid_layout) != null
                && ((GridView) manual.findViewById(R.id.designer_grid_layout)).getAdapter() != null);
        GridView stylists = manual.findViewById(R.id.designer_grid_layout);
        // Next stays disabled until a stylist in the grid is chosen.
        assertTrue(!manual.findViewById(R.id.next).isEnabled());
        shadowOf(stylists).performItemClick(0);
        manual.findViewById(R.id.next).performClick();

        host.waitFor(() -> host.machine.recipes.size() == 1);
        JSONObject sent = host.machine.recipes.get(0).getJSONArray("RECIPTS").getJSONObject(0);
        // COLOR_CODE holds the formula as a JSON string, so it is parsed a second time.
        JSONObject formula = new JSONObject(sent.getString("COLOR_CODE"));
        // The codes sent to the machine differ from the row labels: "50-7N" goes out as "7GN",
        // volume 20 as 2 and "Red" as "E".
        assertEquals("7GN", formula.getJSONArray("COLORS").getJSONObject(0).getString("SELECTED_COLOR"));
        assertEquals(2, formula.getJSONArray("VOLUMES").getJSONObject(0).getInt("SELECTED_VOLUME"));
        assertEquals("E", formula.getJSONArray("ADDITIVES").getJSONObject(0).getString("SELECTED_ADDITIVE"));
        assertEquals("Reyes Dana", host.machine.recipes.get(0).getString("STYLIST_NAME"));

        Dialog mixing = host.transferComplete();
        mixing.findViewById(R.id.dialog_mixing_btn_1).performClick();
        // Runs the posted main-looper work so the click's finish takes effect before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manual.isFinishing());

        host.resumeMain();
        host.openTransaction("MC7GN1P0D21P5AE0P01667");
        ActivityController<ManualActivity> reopened = host.follow(main, ManualActivity.class);
        assertEquals("MC7GN1P0D21P5AE0P01667", reopened.getIntent().getStringExtra("COLOR_CODE"));
        // The first list still holds its adapter after its activity finished, so the reopened rows
        // are compared with it directly.
        assertEquals(rows(list), rows((ListView) reopened.get().findViewById(R.id.manual_added_list)));
    }

    /**
     * Reads the message of the most recent AlertDialog. It fails if no alert has been shown yet.
     */
    private static String latestMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Offline: the caps (3 colours, 3 additives, 2 developers), remove with confirmation, the
     * 8 oz / 240 g limit, then Submit sends at once.
     */
    @Test
    public void offlineManualKeepsItsLimitsAndSendsAtOnce() throws Exception {
        host = new FormulaHost(false);
        MainActivity main = host.startMain();
        main.findViewById(R.id.start_manual).performClick();
        ManualActivity manual = host.follow(main, ManualActivity.class).get();
        ListView list = manual.findViewById(R.id.manual_added_list);
        View root = manual.getWindow().getDecorView();
        // Offline, the next button reads SUBMIT, since no stylist step follows.
        assertEquals(manual.getString(R.string.S_U_B_M_I_T), text(root, R.id.next));

        for (String color : new String[] {"6N", "7N", "8N"}) {
            manual.findViewById(R.id.manual_add_color).performClick();
            host.pick(manual, color);
        }
        manual.findViewById(R.id.manual_add_color).performClick();
        assertEquals(manual.getString(R.string.There_is_already_a_color_selected), latestMessage());
        // Removing asks for confirmation. The positive button deletes the first colour, 6N, so
        // rows 0 and 1 become 7N and 8N.
        FormulaHost.row(list, 0).findViewById(R.id.manual_layout_item_remove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (String additive : new String[] {"Gold", "Red", "Violet"}) {
            manual.findViewById(R.id.manual_add_adjustment).performClick();
            host.pick(manual, additive);
        }
        manual.findViewById(R.id.manual_add_adjustment).performClick();
        assertEquals(manual.getString(R.string.You_have_already_selected_three_additives), latestMessage());
        addDeveloper(manual, R.id.manual_developer_volume_20);
        addDeveloper(manual, R.id.manual_developer_volume_30);
        manual.findViewById(R.id.manual_add_developer).performClick();
        assertEquals(manual.getString(R.string.There_is_already_a_developer_selected), latestMessage());
        // Hitting a cap only shows a message and never starts another activity.
        assertEquals(null, shadowOf(manual).peekNextStartedActivity());
        // Seven rows: two colours, three additives and two developers.
        assertEquals(7, list.getAdapter().getCount());

        // Each plus adds 0.5 oz, so four steps take 7N and 8N from 1.0 to 3.0 oz each. The total
        // is 3 + 3 + 2 developers + 3 × 1/60 additives = 8.05 oz, shown as 8 1/20.
        for (int i = 0; i < 4; i++) {
            FormulaHost.row(list, 0).findViewById(R.id.manual_layout_item_plus).performClick();
            FormulaHost.row(list, 1).findViewById(R.id.manual_layout_item_plus).performClick();
        }
        assertEquals("8 1/20 oz", text(root, R.id.manual_added_size));
        assertEquals(View.VISIBLE, manual.findViewById(R.id.exceeded_oz_max).getVisibility());
        manual.findViewById(R.id.next).performClick();
        assertEquals(manual.getString(R.string.You_cannot_dispense_more_than) + " 8 oz.", latestMessage());
        // In grams the same mix is 8.05 × 30 = 241.5 g, over the 240 g limit.
        manual.findViewById(R.id.tb_oz_gram).performClick();
        assertEquals("241.5 g", text(root, R.id.manual_added_size));
        manual.findViewById(R.id.next).performClick();
        assertEquals(manual.getString(R.string.You_cannot_dispense_more_than) + " 240 g.", latestMessage());

        // One minus takes 7N to 2.5 oz and the total to 7.55 oz, under the limit, so the warning
        // hides and submit goes through.
        FormulaHost.row(list, 0).findViewById(R.id.manual_layout_item_minus).performClick();
        assertEquals(View.INVISIBLE, manual.findViewById(R.id.exceeded_oz_max).getVisibility());
        manual.findViewById(R.id.next).performClick();
        host.waitFor(() -> host.machine.recipes.size() == 1);
        JSONObject recipe = host.machine.recipes.get(0);
        assertEquals("NO INTERNET", recipe.getString("STYLIST_NAME"));
        JSONArray colors = new JSONObject(recipe.getJSONArray("RECIPTS").getJSONObject(0).getString("COLOR_CODE")).getJSONArray("COLORS");
        assertEquals("[{\"SELECTED_COLOR\":\"7N\",\"SELECTED_CAPACITY\":2.5},{\"SELECTED_COLOR\":\"8N\",\"SELECTED_CAPACITY\":3}]",
                colors.toString());
    }
}
