/*
 * Fills a CustomerAdapter with three customers added out of order, then reads the visible list
 * through getCount and getItem after refresh, search and sortCustomers.
 */
package com.torrilor.hairapp.adapter;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.torrilor.hairapp.model.Personnel;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home list's search and sort rules. */
@RunWith(RobolectricTestRunner.class)
public class CustomerAdapterTest {
    CustomerAdapter adapter;

    @Before
    public void fill() {
        adapter = new CustomerAdapter(RuntimeEnvironment.getApplication(), -1);
        adapter.add(customer("Alice Brown", "5551234", 1000));
        adapter.add(customer("Zoe Carter", "5559876", 3000));
        adapter.add(customer("mia lopez", "5552468", 2000));
        // The first assertion shows that refresh leaves the list newest first by modifiedMillis:
        // 3000, 2000, 1000.
        adapter.refresh();
    }

    @Test
    public void searchMatchesNamesIgnoringCaseOrPhoneDigitsAndWidensAgain() {
        assertEquals(asList("Zoe Carter", "mia lopez", "Alice Brown"), names());
        adapter.search("LoP");
        assertEquals(asList("mia lopez"), names());
        adapter.search("55512");
        assertEquals(asList("Alice Brown"), names());
        // "555" is in every phone number, so all three rows come back, which shows that each
        // search filters the full list and not the previous result.
        adapter.search("555");
        assertEquals(asList("Zoe Carter", "mia lopez", "Alice Brown"), names());
        adapter.search("nobody");
        assertEquals(asList(), names());
        adapter.search("");
        assertEquals(asList("Zoe Carter", "mia lopez", "Alice Brown"), names());
    }

    @Test
    public void sortingByNameOrNewestAlsoOrdersTheListBehindASearch() {
        // The letter r matches "Zoe Carter" and "Alice Brown" but not "mia lopez".
        adapter.search("r");
        assertEquals(asList("Zoe Carter", "Alice Brown"), names());
        adapter.sortCustomers(1);
        // Mode 1 orders by name and ignores case, since a plain char compare would put lowercase
        // "mia" after "Zoe".
        assertEquals(asList("Alice Brown", "Zoe Carter"), names());
        adapter.search("");
        // Clearing the search shows that the name order was applied to the whole list, not only to
        // the filtered rows.
        assertEquals(asList("Alice Brown", "mia lopez", "Zoe Carter"), names());
        // Mode 0 returns to newest first.
        adapter.sortCustomers(0);
        assertEquals(asList("Zoe Carter", "mia lopez", "Alice Brown"), names());
    }

    static Personnel customer(String name, String phone, long modifiedMillis) {
        Personnel p = new Personnel();
        p.fullName = name;
        p.phone = phone;
        p.modifiedMillis = modifiedMillis;
        return p;
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).fullName);
        }
        return names;
    }
}
