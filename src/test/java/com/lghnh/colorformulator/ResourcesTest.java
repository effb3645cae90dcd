/*
 * Builds an AppCompat activity under Robolectric and checks the app's own resources against the
 * generated R classes. Resource names are read from the res folders on disk, including qualified
 * folders. Each R field with a matching file is inflated or loaded. Comparing the on-disk set with
 * the processed set proves none was skipped, and R entries without a file in these folders are
 * ignored.
 */
package com.lghnh.colorformulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/** The app's own resources (src/main/res): every layout inflates as the screens do, every drawable loads. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * The theme must be set before setup() runs onCreate; views inflated later resolve their
     * attributes against it.
     */
    private static AppCompatActivity themedActivity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        return controller.setup().get();
    }

    /** Names of the files in src/main/res/&lt;dir&gt;* without extension. */
    private static Set<String> appResources(String dir) {
        Set<String> names = new TreeSet<>();
        // The path is relative, so the test must run with the module as working directory.
        // "layout" also matches "layout-land" and the like; a name found in several folders counts
        // once in the set.
        for (File d : new File("src/main/res").listFiles((f, n) -> n.equals(dir) || n.startsWith(dir + "-"))) {
            for (String n : d.list()) {
                // Cuts at the first dot, so "img_rosegold.png" and a nine-patch "x.9.png" become
                // "img_rosegold" and "x", matching R field names.
                names.add(n.substring(0, n.indexOf('.')));
            }
        }
        return names;
    }

    @Test
    public void everyLayoutInflatesMeasuresAndLaysOut() throws Exception {
        AppCompatActivity activity = themedActivity();
        Set<String> layouts = appResources("layout");
        Set<String> inflated = new TreeSet<>();
        // R.layout also holds layouts from libraries; only names found in the app's folders are
        // tried.
        for (Field field : R.layout.class.getFields()) {
            if (!layouts.contains(field.getName())) {
                continue;
            }
            FrameLayout parent = new FrameLayout(activity);
            try {
                parent.addView(activity.getLayoutInflater().inflate(field.getInt(null), parent, false));
                // A fixed 1280×800 EXACTLY measure forces every view to size itself, so
                // layout-time errors surface here and not only at inflation.
                parent.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                parent.layout(0, 0, 1280, 800);
            } catch (RuntimeException e) {
                // Names the layout in the failure, since the exception alone often does not.
                throw new AssertionError("layout " + field.getName(), e);
            }
            inflated.add(field.getName());
        }
        // Equal sets prove each on-disk layout had an R field and got through inflate, measure and
        // layout.
        assertEquals(layouts, inflated);
        // Guards against both sets being empty, which would make the equality above pass
        // vacuously.
        assertTrue(layouts.contains("activity_main"));
    }

    @Test
    public void everyDrawableLoadsAndImagesDecode() throws Exception {
        AppCompatActivity activity = themedActivity();
        Set<String> drawables = appResources("drawable");
        Set<String> loaded = new TreeSet<>();
        for (Field field : R.drawable.class.getFields()) {
            if (!drawables.contains(field.getName())) {
                continue;
            }
            int id = field.getInt(null);
            TypedValue value = new TypedValue();
            // With resolveRefs true, value.string holds the resource's file path, whose extension
            // picks the check below.
            activity.getResources().getValue(id, value, true);
            String file = value.string.toString();
            // XML drawables (shapes, selectors, vectors) can only be checked by building them;
            // bitmap files are read raw and decoded by ImageIO, which returns null for bytes it
            // cannot decode.
            if (file.endsWith(".xml")) {
                assertNotNull(file, activity.getDrawable(id));
            } else {
                try (InputStream in = activity.getResources().openRawResource(id)) {
                    assertNotNull(file, ImageIO.read(in));
                }
            }
            loaded.add(field.getName());
        }
        assertEquals(drawables, loaded);
        assertTrue(drawables.contains("img_rosegold"));
        // CustomerAdapter decodes it with BitmapFactory: it must be an image, not a shape
        TypedValue profile = new TypedValue();
        activity.getResources().getValue(R.drawable.empty_profile2, profile, true);
        assertTrue(profile.string.toString().endsWith(".png"));
        // BitmapFactory.decodeResource returns null when the resource is not a bitmap.
        assertNotNull(BitmapFactory.decodeResource(activity.getResources(), R.drawable.empty_profile2));
    }
}
