/*
 * Runs the colour picker activity under Robolectric and checks its assets. Each case picks a page
 * from the intent extras and the GREY_OPTION preference. The test reads the button labels straight
 * out of that page's alert('…') calls, feeds them through FormulaHost.alert, and checks the
 * preview and label after each one. It then checks what Next returns. Other tests cover a pick
 * surviving a pause and a name missing from the chart. A data test cross-checks the colour chart
 * CSV, the drawables and the two JSON formula tables against the same page labels.
 */
package com.talvatia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.TextView;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;
import app.debug.SoundPlayer;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.FormulaHost;
import com.torrilor.hairapp.util.ColorNameResolver;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HtmlSelectorTest {
    /**
     * The Robolectric application, shared by the asset reads, the preference writes and every
     * intent built here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The picker is always opened from a screen of the app, whose start loaded the click sounds. */
    @Before
    public void setUp() {
        SoundPlayer.getInstance(app);
    }

    /**
     * Reads a whole asset into a UTF-8 string; try-with-resources closes the stream even when
     * reading throws.
     */
    private String asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return new String(DebugHelper.readBytes(in), "UTF-8");
        }
    }

    /**
     * Labels come back in page order with duplicates kept, so the last entry is the last button
     * clicked.
     */
    private List<String> labels(String page) throws Exception {
        List<String> labels = new ArrayList<>();
        // The capture [^']+ needs at least one character and stops at the first quote, so
        // alert('') is never matched and a label cannot contain an apostrophe.
        Matcher m = Pattern.compile("alert\\('([^']+)'\\)").matcher(asset(page));
        while (m.find()) labels.add(m.group(1));
        return labels;
    }

    private HtmlSelector open(String... flags) {
        // SELECTED_INDEX 2 is an arbitrary marker that the result intent must carry back
        // unchanged.
        Intent intent = new Intent(app, HtmlSelector.class).putExtra("SELECTED_INDEX", 2);
        // Each flag name becomes a boolean extra set to true; flags that are not given stay
        // absent.
        for (String flag : flags) intent.putExtra(flag, true);
        // setup() drives create, start and resume, so the WebView has loaded its page before the
        // caller looks.
        return Robolectric.buildActivity(HtmlSelector.class, intent).setup().get();
    }

    /**
     * The extras choose the page; every button of every page selects its colour (preview image,
     * label) and Next returns it.
     */
    @Test
    public void eachPageIsChosenByTheExtrasAndEveryButtonSelects() throws Exception {
        // The first element is the page expected; the rest are extras, except that a second
        // element "GREY_50" sets the preference instead. For example, {"java_btn.html", "GREY_50",
        // "IS_STARTING"} writes GREY_OPTION 50 and passes only IS_STARTING, yet still expects the
        // plain page.
        String[][] cases = {
                {"java_btn.html"}, {"java_btn.html", "IS_BRUSH"}, {"java_btn_addative.html", "IS_ADDITIVE"},
                {"java_btn_addative.html", "IS_ADJUSTMENT"}, {"java_btn_trending.html", "IS_TRENDING"},
                {"java_btn_chromashine_start.html", "IS_CHROMASHINE", "IS_STARTING"},
                {"java_btn_chromashine_to.html", "IS_CHROMASHINE"}, {"java_btn_grey_coverage.html", "GREY_50"},
                {"java_btn.html", "GREY_50", "IS_STARTING"}};
        for (String[] c : cases) {
            boolean grey = c.length > 1 && c[1].equals("GREY_50");
            // Written on every pass, so a grey case cannot leak its 50 into the next case.
            PreferenceStore.putInt(app, "GREY_OPTION", grey ? 50 : 100);
            String[] flags = java.util.Arrays.copyOfRange(c, grey ? 2 : 1, c.length);
            List<String> labels = labels(c[0]);
            // Fewer than four matches would mean the regex or the page changed, and the selection
            // loop would prove little.
            assertTrue(c[0], labels.size() >= 4);
            HtmlSelector selector = open(flags);
            assertEquals("file:///android_asset/" + c[0], shadowOf((android.webkit.WebView) selector.findViewById(R.id.web_view)).getLastLoadedUrl());
            for (String label : labels) {
                FormulaHost.alert(selector, label);
                assertNotNull(c[0] + " " + label, ((ImageView) selector.findViewById(R.id.selected_image)).getDrawable());
                // The shown label is the button text with underscores turned into hyphens and
                // upper-cased, e.g. "a_b" shows as "A-B".
                assertEquals(label.replace('_', '-').toUpperCase(), ((TextView) selector.findViewById(R.id.selected_image_label)).getText().toString());
            }
            selector.findViewById(R.id.next).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
            Intent result = shadowOf(selector).getResultIntent();
            // Each click replaces the selection, so the last label wins. It is returned with
            // hyphens but with its case as on the page.
            assertEquals(labels.get(labels.size() - 1).replace('_', '-'), result.getStringExtra("SELECTED_COLOR"));
            assertEquals(2, result.getIntExtra("SELECTED_INDEX", 0));
            // Only the first flag is compared, which is enough because no case puts IS_ADDITIVE or
            // IS_ADJUSTMENT anywhere but first.
            assertEquals(flags.length > 0 && flags[0].equals("IS_ADDITIVE"), result.getBooleanExtra("IS_ADDITIVE", false));
            assertEquals(flags.length > 0 && flags[0].equals("IS_ADJUSTMENT"), result.getBooleanExtra("IS_ADJUSTMENT", false));
        }
        // Counted over all cases: any refused label or Next warning along the way fails here.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Screen off and on again: the colour the user picked stays selected, not the one the picker opened with. */
    @Test
    public void thePickedColourOutlivesAPause() {
        // The opening colour 7N must be overridden by the later pick 9N.
        Intent intent = new Intent(app, HtmlSelector.class).putExtra("SELECTED_COLOR", "7N");
        ActivityController<HtmlSelector> controller = Robolectric.buildActivity(HtmlSelector.class, intent).setup();
        FormulaHost.alert(controller.get(), "9N");
        // The same instance is paused and resumed, so onResume must not reapply the intent's
        // SELECTED_COLOR.
        controller.pause().resume();
        HtmlSelector selector = controller.get();
        assertEquals("9N", ((TextView) selector.findViewById(R.id.selected_image_label)).getText().toString());
        selector.findViewById(R.id.next).performClick();
        assertEquals("9N", shadowOf(selector).getResultIntent().getStringExtra("SELECTED_COLOR"));
    }

    /** A name the colour chart lacks is refused (not_colored) and Next then asks for a colour instead of returning. */
    @Test
    public void aColourMissingFromTheChartIsNotSelected() {
        HtmlSelector selector = open();
        FormulaHost.alert(selector, "Purple");
        assertEquals(app.getString(R.string.not_colored), ShadowToast.getTextOfLatestToast());
        selector.findViewById(R.id.next).performClick();
        assertEquals(app.getString(R.string.please_select_color), ShadowToast.getTextOfLatestToast());
        // Not finishing means no result was set and the picker stays open.
        assertTrue(!selector.isFinishing());
    }

    /**
     * The data the pickers and the formula rest on agree: every chart colour maps back to a label with an
     * img_ drawable (ImageLoader.setDrawableByName), every pair of the colour pages has a formula, and every
     * chromashine target has a formula for every chromashine start level.
     */
    @Test
    public void theColourChartPagesAndFormulaTablesAgree() throws Exception {
        ColorNameResolver chart = new ColorNameResolver(app);
        // Lines are split on "\n" only, so the CSV must not carry CR line ends, or
        // Integer.parseInt of cols[5] throws. Column 2 is a name and columns 3 to 5 are the red,
        // green and blue parts.
        for (String line : asset("color_chart.csv").split("\n")) {
            String[] cols = line.split(",");
            int rgb = chart.resolveColor(cols[2]);
            assertEquals(line, Color.rgb(Integer.parseInt(cols[3]), Integer.parseInt(cols[4]), Integer.parseInt(cols[5])), rgb);
            // Turns the resolved name back into a drawable name (hyphens to underscores, lower
            // case, prefixed img_); getIdentifier returns 0 when no such drawable exists.
            String shown = chart.getColorName(rgb).replaceAll("-", "_").toLowerCase();
            assertNotEquals(line, 0, app.getResources().getIdentifier("img_" + shown, "drawable", app.getPackageName()));
        }
        JSONObject formulas = new JSONObject(asset("formulator.txt"));
        // Two fixed keys prove the file parsed and uses the start-plus-end key scheme.
        assertTrue(formulas.has("11N1N") && formulas.has("1M1N"));
        List<String> ends = labels("java_btn.html");
        ends.addAll(labels("java_btn_grey_coverage.html"));
        // Every start on the plain page is paired with every end on the plain and grey-coverage
        // pages.
        for (String start : labels("java_btn.html")) {
            for (String end : ends) {
                // A missing key makes getJSONObject throw JSONException, which fails the test with
                // the key left out.
                JSONObject f = formulas.getJSONObject((start + end).toUpperCase());
                // The formulation must hold a numbered placeholder such as {0}, and Image1 must
                // name a JPEG- image.
                assertTrue(start + end, f.getString("Formulation").matches(".*\\{\\d+\\}.*") && f.getString("Image1").startsWith("JPEG-"));
            }
        }
        // Keyed first by target label, then by start label.
        JSONObject chromashine = new JSONObject(asset("chromashine.txt"));
        for (String to : labels("java_btn_chromashine_to.html")) {
            for (String from : labels("java_btn_chromashine_start.html")) {
                assertNotEquals("00000", chromashine.getJSONObject(to).getJSONObject(from).getString("CODE"));
            }
        }
    }
}
