package br.com.galvidor.shelf.extra.placeholder;

import android.view.View;
import android.widget.AdapterView;

/**
 * Item click listener holding the TestSettingsFragment it was created for.
 */
class TestSettingsFragment$1 implements AdapterView.OnItemClickListener {
	final TestSettingsFragment fragment;

	TestSettingsFragment$1(TestSettingsFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Clicks are accepted and ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
}
