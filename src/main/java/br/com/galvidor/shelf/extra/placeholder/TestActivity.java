/*
 * Builds the debug screen in code as a vertical layout. The upper container takes the remaining
 * height and holds the settings fragment, and the download tester sits below it at its natural
 * height. Both fragments are added only on first creation.
 */
package br.com.galvidor.shelf.extra.placeholder;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import br.com.galvidor.shelf.extra.utils.DpsActivity;

/**
 * Debug screen reached from the drawer: the debug settings above a download task tester.
 */
public class TestActivity extends DpsActivity {

    /**
     * Fixed ids for the two containers. The transaction below and the fragment manager's restore
     * both find the containers by these values, so they must stay stable.
     */
    private static final int SETTINGS_CONTAINER_ID = 1;
    private static final int DOWNLOAD_CONTAINER_ID = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Test Activity");

        FrameLayout settingsContainer = new FrameLayout(this);
        settingsContainer.setId(SETTINGS_CONTAINER_ID);
        FrameLayout downloadContainer = new FrameLayout(this);
        downloadContainer.setId(DOWNLOAD_CONTAINER_ID);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 makes the settings list fill whatever height the download
        // row leaves.
        layout.addView(settingsContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(downloadContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);

        // A recreated activity gets its fragments back from the fragment manager
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(SETTINGS_CONTAINER_ID, new TestSettingsFragment())
                    .add(DOWNLOAD_CONTAINER_ID, new TestDpsDownloadTaskFragment())
                    .commit();
        }
    }
}
