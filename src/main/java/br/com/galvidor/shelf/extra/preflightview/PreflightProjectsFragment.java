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
		final int columns = MainApplication.isTablet() ? 3 : 2;

		_projectsAdapter = new PreflightProjectsAdapter(getActivity(), _items);

		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		layoutManager.setSpanSizeLookup(new PreflightProjectsFragment$3(this, columns));

		RecyclerView recyclerView = new RecyclerView(getActivity());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(_projectsAdapter);

		_swipeRefreshLayout = new SwipeRefreshLayout(getActivity());
		_swipeRefreshLayout.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		_swipeRefreshLayout.setOnRefreshListener(new PreflightProjectsFragment$2(this));

		showProjectView();

		return _swipeRefreshLayout;
	}

	@Override
	public void onStart() {
		super.onStart();

		_preflightModel.getAccountListRefreshedSignal().add(_accountsRefreshedHandler);
		_swipeRefreshLayout.setRefreshing(true);
		_preflightModel.refreshAccounts();
	}

	@Override
	public void onStop() {
		super.onStop();

		_preflightModel.getAccountListRefreshedSignal().remove(_accountsRefreshedHandler);
	}

	private void showProjectViewOnUiThread() {
		_threadUtils.runOnUiThread(new PreflightProjectsFragment$4(this));
	}

	/**
	 * Lists each account followed by its projects. No accounts, or an account without projects,
	 * shows an error row instead.
	 */
	void showProjectView() {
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
		_swipeRefreshLayout.setRefreshing(false);
	}
}
