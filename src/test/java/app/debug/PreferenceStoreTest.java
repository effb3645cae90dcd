/*
 * Checks the remembered-server list kept in preferences: entries stay in the order they were first
 * added, an entry equal to a stored one is not added again, and clearing leaves an empty array.
 */
package app.debug;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    @Test
    public void prevConnectedServersKeepOrderSkipDuplicatesAndClear() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.addPrevConnectedServer(context, new JSONObject().put("NAME", "A").put("IP", "127.0.0.1"));
        PreferenceStore.addPrevConnectedServer(context, new JSONObject().put("NAME", "B").put("IP", "127.0.0.2"));
        // A repeats exactly. A count of 2 with B still at index 1 shows A was neither appended
        // again nor moved to the end, which would have put B at index 0.
        PreferenceStore.addPrevConnectedServer(context, new JSONObject().put("NAME", "A").put("IP", "127.0.0.1"));
        assertEquals(2, PreferenceStore.getPrevConnectedServers(context).length());
        assertEquals("B", PreferenceStore.getPrevConnectedServers(context).getJSONObject(1).getString("NAME"));
        PreferenceStore.clearPrevConnectedServer(context);
        assertEquals(0, PreferenceStore.getPrevConnectedServers(context).length());
    }
}
