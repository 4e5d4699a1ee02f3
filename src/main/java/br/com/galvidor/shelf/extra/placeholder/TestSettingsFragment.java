/*
 * Shows a ListView of check boxes, built in code. There is one box for each debug preference key,
 * followed by one for simulated low memory. Each box reads its state when drawn, from the
 * preferences service or from the fragment's own flag, and writes any change straight back. The
 * low memory row also passes its state to the memory manager. That flag lives only in this
 * fragment instance, so a new instance shows it unchecked.
 */
package br.com.galvidor.shelf.extra.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.content.MemoryManager;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import javax.inject.Inject;

/**
 * Debug switches: the preferences other classes read as debug flags, and a simulated low memory
 * condition. Each row is a check box that applies its own change.
 */
public class TestSettingsFragment extends Fragment {
    @Inject PreferencesService _preferencesService;
    @Inject MemoryManager _memoryManager;

    /**
     * Preference keys, all false by default.
     */
    private static final String[] PREFERENCE_KEYS = {
            "AutoApplyUpdate",
            "SkipCollectionBrowsePage",
            "DisableCardPrefetch",
            "EnablePdfHyperlinkOutliner"
    };

    /**
     * Mirrors what was last sent to the memory manager, so the row redraws with the right state
     * after scrolling.
     */
    private boolean _lowMemorySimulated = false;

    public TestSettingsFragment() {
        super();
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new SettingsAdapter());
        listView.setOnItemClickListener(new ItemClickListener(this));
        return listView;
    }

    /**
     * One row per preference key, then the low memory row.
     */
    private class SettingsAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
        @Override
        public int getCount() {
            // Four keys plus the low memory row give five rows. Positions 0 to 3 are preferences,
            // and position 4 is the extra row.
            return PREFERENCE_KEYS.length + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < PREFERENCE_KEYS.length ? PREFERENCE_KEYS[position] : "SimulateLowMemory";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled box when the list offers one, otherwise makes a new one.
            CheckBox checkBox = (convertView instanceof CheckBox) ? (CheckBox) convertView : new CheckBox(parent.getContext());
            // The recycled box must not report the new state to its old row
            checkBox.setOnCheckedChangeListener(null);
            // The position is stored on the box because one listener serves every row and reads
            // the position back in onCheckedChanged.
            checkBox.setTag(position);
            checkBox.setText((String) getItem(position));
            // The state is set while the listener is detached, so drawing a row never writes its
            // own value back.
            checkBox.setChecked(position < PREFERENCE_KEYS.length ? _preferencesService.getBoolean(PREFERENCE_KEYS[position], false) : _lowMemorySimulated);
            checkBox.setOnCheckedChangeListener(this);
            return checkBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // For example, toggling the box at position 2 writes "DisableCardPrefetch", while
            // position 4 takes the low memory branch.
            int position = (Integer) buttonView.getTag();
            if (position < PREFERENCE_KEYS.length) {
                _preferencesService.setBoolean(PREFERENCE_KEYS[position], isChecked);
            } else {
                _lowMemorySimulated = isChecked;
                _memoryManager.simulateLowMemoryCondition(isChecked);
            }
        }
    }

    static class ItemClickListener implements AdapterView.OnItemClickListener {
        final TestSettingsFragment fragment;

        ItemClickListener(TestSettingsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    }
}
