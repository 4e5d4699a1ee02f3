/*
 * Hosts a navigation drawer next to a projects list. onCreate builds three legal links as label
 * and Uri pairs from string resources, hands them to PreflightDrawerAdapter, wires the toolbar and
 * an ActionBarDrawerToggle, and puts PreflightProjectsFragment in the container. onStart sends the
 * user on to the collection activity when a publication is saved, and to login when not
 * authenticated. The toggle is kept in step with the drawer through onPostCreate and
 * onConfigurationChanged.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.utils.DpsActivity;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.UriUtils;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class PreflightDrawerActivity extends DpsActivity {

	private List<Pair<String, Uri>> _drawerOptions;
	private PreflightDrawerAdapter _drawerAdapter;
	private RecyclerView _drawerList;
	private DrawerLayout _drawerLayout;
	private ActionBarDrawerToggle _drawerToggle;
	private TextView _title;
	private Toolbar _toolbar;

	@Inject PreferencesService _preferencesService;
	
	public PreflightDrawerActivity() {
		super();
		// Injecting in the constructor means _preferencesService is set before onCreate and
		// onStart read it; it needs the MainApplication instance and its graph to exist already.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preflight_drawer);
		
		_drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		_drawerList = (RecyclerView)findViewById(R.id.left_drawer);

		// The adapter shows these entries between a profile row and a legal footer, so three
		// options give five rows.
		_drawerOptions = new ArrayList<>();
		_drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_terms_of_use), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_terms_of_use_url))));
		_drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_privacy_policy), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_privacy_policy_url))));
		_drawerOptions.add(new Pair<>(getResources().getString(R.string.preflight_drawer_third_party_notices), UriUtils.stringToAndroidUri(getResources().getString(R.string.preflight_drawer_third_party_notices_url))));
		
		// The list size does not depend on item content, so RecyclerView can skip re-measuring
		// itself when items change.
		_drawerList.setHasFixedSize(true);
		_drawerList.setLayoutManager(new LinearLayoutManager(this));
	    _drawerAdapter = new PreflightDrawerAdapter(_drawerOptions, this);
	    _drawerList.setAdapter(_drawerAdapter);
	    
	    _toolbar = (Toolbar)findViewById(R.id.drawer_toolbar);
	    setSupportActionBar(_toolbar);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    // The built-in title is hidden because the drawer_title TextView shows the title instead.
	    getSupportActionBar().setDisplayShowTitleEnabled(false);
	    _title = (TextView)findViewById(R.id.drawer_title);
	    _title.setText(R.string.preflight_my_projects);
	    
	    // Passing the toolbar puts the drawer indicator on it; the two strings describe the open
	    // and close actions for accessibility.
	    _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, _toolbar, R.string.openDrawer, R.string.closeDrawer);
	    _drawerToggle.setDrawerIndicatorEnabled(true);
	    _drawerLayout.setDrawerListener(_drawerToggle);
	    
	    FragmentManager fragmentManager = getSupportFragmentManager();
	    PreflightProjectsFragment projectsFragment = new PreflightProjectsFragment();
	    FragmentTransaction transaction = fragmentManager.beginTransaction();
	    // replace runs on every onCreate, so a recreated activity gets a fresh fragment instance
	    // under the same tag.
	    transaction.replace(R.id.preflight_fragment_container, projectsFragment, "projects_fragment_tag");
	    transaction.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Project is already opened, go directly to the collection activity
		if (_preferencesService.getString("PreflightPublication") != null)
		{
			// Neither check returns early: if a publication is saved and the user is also signed
			// out, both navigations are started.
			PreflightNavigator.goToCollectionActivity(this, _preferencesService.getString("PreflightPublication"), _preferencesService.getString("PreflightOrientation"));
		}
		
		if(!AdobeAuthManager.sharedAuthManager().isAuthenticated()){
			// User is not logged in, go to the login activity
			_drawerList.setAdapter(null);
			PreflightNavigator.goToLoginActivity(this);
		}
		
		// Re-binds every row so the profile row reflects the current user; after the adapter was
		// detached above, this no longer reaches the list.
		_drawerAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Run after state restore so the indicator matches whether the drawer was restored open or
	    // closed.
	    _drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    _drawerToggle.onConfigurationChanged(newConfig);
	}


	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; the activity is only left when the drawer is already
		// closed.
		if (_drawerLayout.isDrawerOpen(_drawerList))
		{
			_drawerLayout.closeDrawer(_drawerList);
		}
		else {
			super.onBackPressed();
		}
	}	
	
}
