/*
 * Builds its screen in code, with no layout file: a padded TextView inside a ScrollView shows the
 * acknowledgements.html asset rendered as HTML, with tappable links. If the asset cannot be read,
 * the error is logged and the screen shows empty text.
 */
package br.com.galvidor.shelf.extra.library.settings;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ScrollView;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Shows the acknowledgements of the third-party software in the app, from the asset
 * acknowledgements.html.
 */
public class AcknowledgementActivity extends DpsActivity {

    public AcknowledgementActivity() {
        super();
        // Injection runs in the constructor, before onCreate.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 16 dp in pixels; at density 2.0 this is 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        TextView textView = new TextView(this);
        textView.setPadding(padding, padding, padding, padding);
        // Without LinkMovementMethod, links in the rendered HTML would not react to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        try {
            InputStream in = getAssets().open("acknowledgements.html");
            try {
                String html = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
                textView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } finally {
                // In finally so the asset stream is closed even when reading or HTML parsing
                // throws.
                in.close();
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, e, "Unable to read the acknowledgements");
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);
    }
}
