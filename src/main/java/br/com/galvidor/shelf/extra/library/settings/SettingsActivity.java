/*
 * Hosts the SettingsFragment as the whole content of the activity, titled with the settings menu
 * string.
 */
package br.com.galvidor.shelf.extra.library.settings;

import android.os.Bundle;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.utils.DpsActivity;

/**
 * Shows the {@link SettingsFragment}.
 */
public class SettingsActivity extends DpsActivity {

    public SettingsActivity() {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.menu_settings);
        // A recreated activity gets its fragment back from the fragment manager
        if (savedInstanceState == null) {
            // Replacing android.R.id.content puts the fragment directly into the window's content
            // area, with no layout file.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
