/*
 * Shows a web page of colour buttons inside a dialog-sized window and returns the colour the user
 * picks to the calling screen. On every resume, onResume rebuilds the layout, chooses a page and
 * title from the boolean intent extras, and installs a WebChromeClient. The page reports each tap
 * through a JavaScript alert: onJsAlert resolves the name to a colour and passes it to
 * updateSelectedImage, which stores it in selectedColor and shows a preview image and label. The
 * next button in onClick returns selectedColor with some of the caller's extras, and back or close
 * cancel.
 */
package com.talvatia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.debug.DebugHelper;
import app.debug.PreferenceStore;

import com.lghnh.colorformulator.R;
import com.torrilor.hairapp.util.AppLog;
import com.torrilor.hairapp.util.ColorNameResolver;
import com.torrilor.hairapp.util.ToastHelper;

public class HtmlSelector extends DeviceUtils {

    /**
     * The last colour accepted from the page, null until the first pick; onClick requires it, and
     * onResume prefers it over the intent's colour so a pick made before a pause is shown again.
     */
    private String selectedColor = null;

    /**
     * Records the colour, then picks a preview drawable from the mode extras and the colour name,
     * shows it with an uppercase label, and hides the cover view.
     */
    private void updateSelectedImage(String color) {

        final boolean isChromaShine = this.getIntent().getBooleanExtra("IS_CHROMASHINE", false);

        selectedColor = color;

        // Turns hyphens back into underscores, undoing onJsAlert, so drawable-style names match
        // again; for example "medium-brown" becomes "medium_brown".
        String cleanColor = color.replace('-', '_');

        ImageView selectedImage = (ImageView) findViewById(R.id.selected_image);

        final boolean isStarting = this.getIntent().getBooleanExtra("IS_STARTING", false);

        // Default image, kept whenever no branch below replaces it, as for "Blue".
        int imgResource = R.drawable.img_outoftheblue;

        // The ChromaShine desired-colour page uses a fixed name table, and any name not in it
        // gives resource 0.
        if (isChromaShine && !isStarting){

            if ("DANGEROUSLY RED".equals(cleanColor)) {
                imgResource = R.drawable.img_dangerouslyred;
            } else if ("ORANGE YOU OBSESSED".equals(cleanColor)) {
                imgResource = R.drawable.img_orangeyouobsessed;
            } else if ("MELLOW MY YELLOW".equals(cleanColor)) {
                imgResource = R.drawable.img_mellowmyyellow;
            } else if ("PEARL WHITE".equals(cleanColor)) {
                imgResource = R.drawable.img_pearlwhite;
            } else if ("GRASS ROOTS".equals(cleanColor)) {
                imgResource = R.drawable.img_grassroots;
            } else if ("OUT OF THE BLUE".equals(cleanColor)) {
                imgResource = R.drawable.img_outoftheblue;
            } else if ("VIVA VIOLET".equals(cleanColor)) {
                imgResource = R.drawable.img_vivaviolet;
            } else if ("SHADES OF GRAY".equals(cleanColor)) {
                imgResource = R.drawable.img_shadesofgray;
            } else if ("JUST PEACHY".equals(cleanColor)) {
                imgResource = R.drawable.img_justpeachy;
            } else if ("LA LA LAVENDER".equals(cleanColor)) {
                imgResource = R.drawable.img_lalalavender;
            } else if ("MINT TO BE".equals(cleanColor)) {
                imgResource = R.drawable.img_minttobe;
            } else if ("TOTALLY TEAL".equals(cleanColor)) {
                imgResource = R.drawable.img_totallyteal;
            } else if ("YOUR FUCHSIA LOOKS BRIGHT".equals(cleanColor)) {
                imgResource = R.drawable.img_yourfuchsialooksbright;
            } else if ("WILD WATERMELON".equals(cleanColor)) {
                imgResource = R.drawable.img_wildwatermelon;
            } else if ("ROSE GOLD".equals(cleanColor)) {
                imgResource = R.drawable.img_rosegold;
            } else if ("SUB LIME".equals(cleanColor)) {
                imgResource = R.drawable.img_sublime;
            } else {
                imgResource = 0;
            }


        }else {

            boolean isAdjustment = this.getIntent().getBooleanExtra("IS_ADJUSTMENT", false);
            boolean isTrending = this.getIntent().getBooleanExtra("IS_TRENDING", false);

            // In adjustment mode the three neutral names map to fixed images and "Blue" keeps the
            // default; any other name goes through the name-based lookup.
            if (isAdjustment) {
                if ("Black".equalsIgnoreCase(cleanColor)) {
                    imgResource = R.drawable.img_1n;
                } else if ("darkest_brown".equalsIgnoreCase(cleanColor)) {
                    imgResource = R.drawable.img_3n;
                } else if ("medium_brown".equalsIgnoreCase(cleanColor)) {
                    imgResource = R.drawable.img_5n;
                } else if ("Blue".equalsIgnoreCase(cleanColor)) {
                    // Blue keeps the default image
                } else {
                    // getIdentifier returns 0 when no drawable has that name; for example "Copper"
                    // looks up "img_copper".
                    imgResource = getResources().getIdentifier("img_" + cleanColor.toLowerCase(), "drawable", getPackageName());
                }

            } else if (isTrending) {
                // Trending names may contain spaces, which become underscores, so "Rose Gold"
                // looks up "img_rose_gold".
                cleanColor = cleanColor.replace(" ", "_");
                imgResource = getResources().getIdentifier("img_" + cleanColor.toLowerCase(), "drawable", getPackageName());
            } else {
                if ("Blue".equalsIgnoreCase(cleanColor)) {
                    // Blue keeps the default image
                } else {
                    imgResource = getResources().getIdentifier("img_" + cleanColor.toLowerCase(), "drawable", getPackageName());
                }
            }
        }
        AppLog.d("LOG", "imgResource : "+imgResource);

        // A resource of 0 from any failed lookup above reaches this call unchanged.
        selectedImage.setImageResource(imgResource);
        selectedImage.setVisibility(View.VISIBLE);

        final TextView label = (TextView) findViewById(R.id.selected_image_label);
        // The label shows the colour as it was passed in, uppercased, not the cleaned name.
        label.setText(color.toUpperCase());

        findViewById(R.id.selected_image_cover).setVisibility(View.GONE);
    }

    /**
     * On phones, takes 90% of the default display size, so a 1080x1920 display gives 972x1728, and
     * writes it into the window's attribute object; on tablets nothing is changed.
     */
    private void adjustWindowSize() {
        if (!isTablet(this)) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = (int) (display.getWidth() * 0.9);
            int height = (int) (display.getHeight() * 0.9);

            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = width;
            lp.height = height;
        }
    }

    /**
     * Back and close finish with RESULT_CANCELED; next finishes with RESULT_OK only after a colour
     * has been picked.
     */
    public void onClick(View view) {
        DebugHelper.logClick(view);
        switch (view.getId()) {
            case R.id.back:
            case R.id.btn_close:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.next:

                // Without a pick, a toast asks for one and the screen stays open.
                if (TextUtils.isEmpty(selectedColor)) {
                    ToastHelper.makeText(this, getString(R.string.please_select_color), Toast.LENGTH_SHORT).show();
                    return;
                }

                final Intent intent = new Intent();
                intent.putExtra("SELECTED_COLOR", selectedColor);
                // SELECTED_INDEX is echoed from the caller with a default of 1, and IS_ADDITIVE
                // and IS_ADJUSTMENT are echoed unchanged.
                intent.putExtra("SELECTED_INDEX", this.getIntent().getIntExtra("SELECTED_INDEX", 1));
                intent.putExtra("IS_ADDITIVE", this.getIntent().getBooleanExtra("IS_ADDITIVE", false));
                intent.putExtra("IS_ADJUSTMENT", this.getIntent().getBooleanExtra("IS_ADJUSTMENT", false));
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before any content is set, and here the content is set
        // later, in onResume.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onResume() {
        // The whole screen is inflated and configured again on every resume, so all setup lives
        // here rather than in onCreate.
        super.onResume();

        final boolean isAdditive = this.getIntent().getBooleanExtra("IS_ADDITIVE", false);
        final boolean isAdjustment = this.getIntent().getBooleanExtra("IS_ADJUSTMENT", false);
        final boolean isStarting = this.getIntent().getBooleanExtra("IS_STARTING", false);
        final boolean isBrush = this.getIntent().getBooleanExtra("IS_BRUSH", false);
        final boolean isChromaShine = this.getIntent().getBooleanExtra("IS_CHROMASHINE", false);
        final boolean isTrending = this.getIntent().getBooleanExtra("IS_TRENDING", false);

        // A colour the user picked before a pause stays selected; else the intent's colour is shown.
        String selectedColor = this.selectedColor != null ? this.selectedColor : this.getIntent().getStringExtra("SELECTED_COLOR");

        setContentView(getLayoutInflater().inflate(R.layout.activity_html_selector, null));

        applyLocale();

        setContentView(getLayoutInflater().inflate(R.layout.activity_html_selector, null));

        // An empty colour or the "USED" marker leaves the preview hidden.
        if (!TextUtils.isEmpty(selectedColor) && !"USED".equals(selectedColor)) {
            updateSelectedImage(selectedColor);
        }

        final WebView webView = (WebView) findViewById(R.id.web_view);

        adjustWindowSize();

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_HIGH);

        final TextView title = (TextView) findViewById(R.id.title);

        if (isTablet(this)) {
            title.setTextSize(20);
        }

        // The mode flags are checked in a fixed order: additive or adjustment first, then brush,
        // trending and ChromaShine, and the default page last.
        if (isAdditive || isAdjustment) {
            title.setText(R.string.SELECT_ADJUSTMENT_COLOR);
            webView.loadUrl("file:///android_asset/java_btn_addative.html");
        } else if (isBrush) {
            title.setText(R.string.SELECT_BRUSH_COLOR);
            // The grey-coverage page is used only when the stored GREY_OPTION equals 50 and this
            // is not the starting-colour pick.
            if (50 != PreferenceStore.getInt(this, "GREY_OPTION", 0) || isStarting) {
                webView.loadUrl("file:///android_asset/java_btn.html");
            } else {
                webView.loadUrl("file:///android_asset/java_btn_grey_coverage.html");
            }
        } else if (isTrending) {
            title.setText(R.string.trending_color);
            webView.loadUrl("file:///android_asset/java_btn_trending.html");
        } else if (isChromaShine) {
            if (isStarting) {
                webView.loadUrl("file:///android_asset/java_btn_chromashine_start.html");
            } else {
                webView.loadUrl("file:///android_asset/java_btn_chromashine_to.html");
            }
            title.setText(isStarting ? R.string.SELECT_STARTING_COLOR : R.string.SELECT_DESIRED_COLOR);
        } else {

            if (50 != PreferenceStore.getInt(this, "GREY_OPTION", 0) || isStarting) {
                webView.loadUrl("file:///android_asset/java_btn.html");
            } else {
                webView.loadUrl("file:///android_asset/java_btn_grey_coverage.html");
            }

            title.setText(isStarting ? R.string.SELECT_STARTING_COLOR : R.string.SELECT_DESIRED_COLOR);
        }

        // The loaded page reports a tapped colour by calling alert with its name as the message.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
                // Confirming the result and returning true means no alert dialog is ever shown.
                result.confirm();
                DebugHelper.logClick(view);

                final boolean isChromaShine = HtmlSelector.this.getIntent().getBooleanExtra("IS_CHROMASHINE", false);

                // Underscores become hyphens, so "medium_brown" is passed on as "medium-brown".
                final String selected = message.replace('_', '-');

                if (!isChromaShine) {
                    AppLog.d("COL", "selected : " + selected);

                    int color;

                    final ColorNameResolver resolver = new ColorNameResolver(HtmlSelector.this);

                    // Adjustment 일때
                    boolean isAdjustment = HtmlSelector.this.getIntent().getBooleanExtra("IS_ADJUSTMENT", false);
                    if (isAdjustment) {

                        // These comparisons use the raw message with its underscores, not the
                        // hyphenated name.
                        if ("Black".equalsIgnoreCase(message)) {
                            // 1N
                            color = resolver.resolveColor("1n");

                        } else if ("darkest_brown".equalsIgnoreCase(message)) {
                            // 3N
                            color = resolver.resolveColor("3n");

                        } else if ("medium_brown".equalsIgnoreCase(message)) {
                            // 5N
                            color = resolver.resolveColor("5n");

                        } else if ("Blue".equalsIgnoreCase(message)) {
                            // 1N
                            color = resolver.resolveColor("1n");

                        } else {
                            color = resolver.resolveColor(selected);
                        }
                    } else {
                        color = resolver.resolveColor(selected);
                    }

                    AppLog.d("SEL", "selected : " + selected + ", color : " + color);

                    // A resolved colour of 0 counts as unknown: a toast is shown and the current
                    // selection is left as it was.
                    if (color == 0) {
                        ToastHelper.makeText(HtmlSelector.this, R.string.not_colored, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                Log.d("LOG", "onJsAlert(!" + view + ", " + url + ", " + message + ", " + result + ")");

                // ChromaShine picks skip the resolver check entirely and always update the
                // selection.
                updateSelectedImage(selected);

                return true;
            }
        });
    }

}
