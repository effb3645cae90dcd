/*
 * Builds a ColorList from a JSONArray of service objects that each carry a COLOR_CODE, then checks
 * the fields of the HairColor decoded from each code. A second test decodes one cut-short code
 * directly through the HairColor constructor.
 */
package com.torrilor.hairapp.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved transactions' COLOR_CODEs (as processFormulation builds them) decoded for the formulation screen. */
@RunWith(RobolectricTestRunner.class)
public class ColorListTest {
    @Test
    public void decodesSavedCodesBackIntoTheirColours() throws Exception {
        JSONArray services = new JSONArray()
                // type 0, from "6N", to "50-8W", selectedMl 1, thickenerType 0, volumeIndex 2
                .put(new JSONObject().put("COLOR_CODE", "G6N8GW3X3"))
                // from "7N" to "8N", selectedMl 1, thickenerType 1, volumeIndex 0, GOLD additive 2, one Red shot
                .put(new JSONObject().put("COLOR_CODE", "P7N8N3Y1F3M6Q2"))
                // no volume digit: the coverage flag is cut from the tone letter after it
                .put(new JSONObject().put("COLOR_CODE", "S5N6N2XA3"))
                // chromashine: from level "8N" to ROSE GOLD, selectedMl 3, thickenerType 0, volumeIndex 1
                .put(new JSONObject().put("COLOR_CODE", "C8N21CS5X2"))
                // Violet, then the darkest and the medium brown cartridges (10 and 11)
                .put(new JSONObject().put("COLOR_CODE", "P5N7N3X2E2M8Q2M10Q1M11Q1"));
        ColorList list = new ColorList(services);
        // There is one HairColor per service, kept in array order.
        assertEquals(5, list.items.size());

        HairColor g = list.items.get(0);
        assertEquals(4, g.type);
        assertEquals(0, g.getVariant());
        assertEquals("6N", g.baseCode);
        assertEquals("50-8W", g.endCode);
        // The saved values come back under other field names: selectedMl as level, thickenerType
        // as coverage and volumeIndex as shade. The second and fourth codes follow the same
        // mapping.
        assertEquals(1, g.level);
        assertEquals(0, g.coverage);
        assertEquals(2, g.shade);
        assertEquals(0, g.mixedColors.length);

        HairColor p = list.items.get(1);
        assertEquals(0, p.type);
        assertEquals(-1, p.getVariant());
        assertEquals("7N", p.baseCode);
        assertEquals("8N", p.endCode);
        assertEquals(1, p.coverage);
        assertEquals(0, p.shade);
        assertEquals("GOLD", p.primaryTone);
        // The additive's name and amount land in primaryTone and toneLevel1. The Red shot goes to
        // mixedColors, with its count at the same index in quantities.
        assertEquals(2, p.toneLevel1);
        assertArrayEquals(new String[]{"RED"}, p.mixedColors);
        assertArrayEquals(new int[]{1}, p.quantities);

        HairColor s = list.items.get(2);
        assertEquals(3, s.type);
        // With the volume digit missing, level, coverage and shade all read 0, while primaryTone
        // and toneLevel1 are still filled.
        assertEquals(0, s.level);
        assertEquals(0, s.coverage);
        assertEquals(0, s.shade);
        assertEquals("1N", s.primaryTone);
        assertEquals(2, s.toneLevel1);

        HairColor c = list.items.get(3);
        assertEquals(5, c.type);
        assertEquals("8N", c.baseCode);
        assertEquals("ROSE GOLD", c.endCode);
        assertEquals(3, c.level);
        assertEquals(1, c.shade);

        HairColor b = list.items.get(4);
        assertArrayEquals(new String[]{"VIOLET", "DARKEST-BROWN", "MEDIUM-BROWN"}, b.mixedColors);
        // Cartridge names keep the order of the code, and quantities holds one entry per name: 1
        // for Violet and 0 for both browns.
        assertArrayEquals(new int[]{1, 0, 0}, b.quantities);
    }

    @Test
    public void aCodeEndingAtTheCoverageFlagHasNoShadeAndNoPairs() throws Exception {
        HairColor color = new HairColor(new JSONObject().put("COLOR_CODE", "P7N8N3X"));
        // A code that stops right after the coverage flag still parses: shade falls back to 0, and
        // both pair arrays are empty rather than null.
        assertEquals(0, color.coverage);
        assertEquals(0, color.shade);
        assertEquals(0, color.mixedColors.length);
        assertEquals(0, color.quantities.length);
    }
}
