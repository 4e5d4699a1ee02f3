/*
 * Shows the model's accounts as a flat list of rows in a grid. Each account is followed by its
 * projects or by one error row, and a single error row stands in when there are no accounts. The
 * list is rebuilt from the model's current accounts when the view is created, and again whenever
 * the model signals a refresh. A refresh starts on every onStart and on each pull gesture. The
 * signal handler is registered only between onStart and onStop, and its rebuild is posted to the
 * UI thread, where the list and adapter are changed.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The list of the signed in user's accounts and their projects, as a grid of project cards under
 * account headers. Pull to refresh reloads the accounts.
 */
public class PreflightProjectsFragment extends Fragment {

	@Inject ThreadUtils _threadUtils;
	@Inject PreflightModel _preflightModel;

	PreflightProjectsAdapter _projectsAdapter;

	/**
	 * The same list object is given to the adapter. It mixes MasterAccount objects, publications
	 * and error marker objects.
	 */
	private final List<Object> _items = new ArrayList<Object>();
	private SwipeRefreshLayout _swipeRefreshLayout;

	/**
	 * Every refresh of the accounts, successful or not, shows the accounts again.
	 */
	private final Signal.Handler<List<MasterAccount>> _accountsRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
		@Override
		public void onDispatch(List<MasterAccount> accounts) {
			showProjectViewOnUiThread();
		}
	};

	public PreflightProjectsFragment() {
		super();
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The grid width in spans: 3 on tablets, 2 on phones.
		final int columns = MainApplication.isTablet() ? 3 : 2;

		_projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);

		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		// Lets header and error rows span the whole width, while projects take one cell each.
		layoutManager.setSpanSizeLookup(new ProjectSpanSizeLookup(this, columns));

		RecyclerView recyclerView = new RecyclerView(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(_projectsAdapter);

		_swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
		_swipeRefreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(new AccountsRefreshListener(this));

		showProjectView();

		return _swipeRefreshLayout;
	}

	@Override
	public void onStart() {
		super.onStart();

		_preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
		// Shows the spinner at once. showProjectView clears it when the refresh signal arrives.
		_swipeRefreshLayout.setRefreshing(true);
		_preflightModel.refreshAccounts();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Removing the handler keeps a stopped fragment from rebuilding its list. onStart adds it
		// again.
		_preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
	}

	private void showProjectViewOnUiThread() {
		_threadUtils.runOnUiThread(new ShowProjectViewTask(this));
	}

	/**
	 * Lists each account followed by its projects. No accounts, or an account without projects,
	 * shows an error row instead.
	 */
	void showProjectView() {
		// The list is rebuilt from scratch, so an account gone from the model disappears. For
		// example, accounts A with two projects and B with none give [A, p1, p2, B,
		// NoProjectsError], five rows.
		_items.clear();

		List<MasterAccount> accounts = _preflightModel.getAccounts();
		if (accounts == null || accounts.isEmpty()) {
			_items.add(new PreflightProjectsAdapter.NoAccountsError());
		} else {
			for (MasterAccount account : accounts) {
				_items.add(account);
				if (account.getPublications() == null || account.getPublications().isEmpty()) {
					_items.add(new PreflightProjectsAdapter.NoProjectsError());
				} else {
					_items.addAll(account.getPublications());
				}
			}
		}

		_projectsAdapter.notifyDataSetChanged();
		// Stops the spinner whether the refresh came from onStart or from a pull.
		_swipeRefreshLayout.setRefreshing(false);
	}

	static class AccountsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

		final PreflightProjectsFragment fragment;

		AccountsRefreshListener(PreflightProjectsFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onRefresh() {
			// SwipeRefreshLayout shows its own spinner on a pull, so only the reload is started
			// here.
			fragment._preflightModel.refreshAccounts();
		}
	}

	static class ProjectSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

		final int columns;
		final PreflightProjectsFragment fragment;

		ProjectSpanSizeLookup(PreflightProjectsFragment fragment, int columns) {
			this.fragment = fragment;

			this.columns = columns;
		}

		@Override
		public int getSpanSize(int position) {
			// View type 1 takes one cell, and any other type takes the full width. With 2 columns,
			// an account, three type-1 rows and another account get spans 2, 1, 1, 1, 2, so the
			// third project sits alone on its line.
			int type = fragment._projectsAdapter.getItemViewType(position);
			final int span;
			switch (type) {
				case 1: // publication
					span = 1;
					break;
				default: // account rows, error rows
					span = columns;
					break;
			}

			return span;
		}
	}

	static class ShowProjectViewTask implements Runnable {

		final PreflightProjectsFragment fragment;

		ShowProjectViewTask(PreflightProjectsFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void run() {
			// Reached through ThreadUtils.runOnUiThread, so the rebuild touches the views on the
			// UI thread.
			fragment.showProjectView();
		}
	}
}
