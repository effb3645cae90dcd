/*
 * Reads state.txt from the assets as a JSON array and checks it row by row. PK_STATE_ID must equal
 * the position plus one, and JSONActivity.findStateById must give the same DESCRIPTION once spaces
 * are removed from the asset's side.
 */
package com.torrilor.hairapp.Fragment.Register;

import static org.junit.Assert.assertEquals;

import app.debug.DebugHelper;

import com.talvatia.activity.JSONActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * assets/state.txt, the customers' state list (the pickers take the tapped row's position + 1 as
 * PK_STATE_ID): ids follow the rows, and each id names the same state as the stylists' list, since
 * both are stored as FK_STATE_ID on the same server.
 */
@RunWith(RobolectricTestRunner.class)
public class StateListTest {
    @Test
    public void stateIdsFollowTheRowsAndAgreeWithTheStylistList() throws Exception {
        JSONArray states = new JSONArray(new String(DebugHelper.readBytes(
                RuntimeEnvironment.getApplication().getAssets().open("state.txt")), "UTF-8"));
        JSONActivity screen = Robolectric.buildActivity(JSONActivity.class).get();
        // With fifty rows, the ids run from 1 to 50; spaces are stripped only from the asset's
        // description, so a two-word state matches the stylists' list, which writes it without
        // spaces.
        assertEquals(50, states.length());
        for (int i = 0; i < states.length(); i++) {
            assertEquals(i + 1, states.getJSONObject(i).getInt("PK_STATE_ID"));
            assertEquals(screen.findStateById(i + 1).getString("DESCRIPTION"),
                    states.getJSONObject(i).getString("DESCRIPTION").replace(" ", ""));
        }
    }
}
