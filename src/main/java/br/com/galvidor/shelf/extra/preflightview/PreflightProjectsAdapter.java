/*
 * RecyclerView adapter over a mixed list: MasterAccount headers, PreflightPublication cards, and
 * two marker objects for "no accounts" and "no projects". getItemViewType maps each item's class
 * to 0–3, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the item and
 * fills the holder. Tapping a card makes its publication the app's current one, saves the
 * orientation and the publication id in preferences, and opens the collection activity. Each card
 * holder follows its publication's logo-href signal and reloads the logo with Glide on the UI
 * thread.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.model.preflight.PreflightPublication;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import javax.inject.Inject;

public class PreflightProjectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Kept by reference, not copied. Its order is the display order, and changes made by the
	 * caller show only after the adapter is notified.
	 */
	private List<Object> _items;
	private Activity _context;

	@Inject
	SettingsService _settingsService;

	@Inject
	PreferencesService _preferencesService;

	@Inject
	ThreadUtils _threadUtils;

	@Inject
	DeviceUtils _deviceUtils;

	public PreflightProjectsAdapter(Activity context, List<Object> items)
	{
		_context = context;
		_items = items;

		// Runs after the context and list are stored; the four services are null until this call
		// returns.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder = null;
		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

		switch (viewType)
		{
			// The view-type numbers must match those returned by getItemViewType.
			case 0:
				// account
				final View accountView = inflater.inflate(R.layout.view_project_header, parent, false);
				holder = new AccountViewHolder(accountView);
				break;
			case 1:
				// publication
				final View projectView = inflater.inflate(R.layout.view_project_card, parent, false);
				holder = new PublicationViewHolder(projectView);
				break;
			// Types 2 and 3 fall through to the same error layout; onBindViewHolder then sets the
			// message that tells them apart.
			case 2:
				// no accounts error
			case 3:
				// no projects error
				final View errorView = inflater.inflate(R.layout.view_project_error, parent, false);
				holder = new ErrorViewHolder(errorView);
				break;

			default:
				DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown view type for recycler view");
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
	{
		// The item and its type are both read from the same position, so the cast in each case
		// matches the class test in getItemViewType.
		final Object o = _items.get(position);
		switch (getItemViewType(position))
		{
			case 0:
				// account
				AccountViewHolder accountHolder = (AccountViewHolder) holder;
				MasterAccount account = (MasterAccount) o;
				accountHolder.accountView.setText(account.getTitle());
				break;
			case 1:
				// publication
				PublicationViewHolder publicationHolder = (PublicationViewHolder) holder;
				final PreflightPublication publication = (PreflightPublication) o;

				publicationHolder.nameView.setText(publication.getTitle());
				publicationHolder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick (View v)
					{
						// The order is: set the app-wide publication, store the orientation and
						// id, then navigate. The current orientation is read twice, once for
						// preferences and once for the navigator.
						MainApplication.setPublication(publication.getEdsPublication());

						_preferencesService.setString("PreflightOrientation", _deviceUtils.getCurrentOrientation().toString());
						_preferencesService.setString("PreflightPublication", publication.getId());
						PreflightNavigator.goToCollectionActivity(_context, publication.getId(), _deviceUtils.getCurrentOrientation().toString());
					}
				});

				// A recycled holder may still be linked to an earlier publication; setPublication
				// moves the logo subscription to this one.
				publicationHolder.setPublication(publication);
				if (!publication.isRecent()) // Projects from the recents are not refreshed
				{
					// This refresh runs on every bind of a non-recent card, including each time it
					// scrolls back into view.
					publication.refreshEdsPublication();
				}

				break;
			case 2:
				// no accounts error
				ErrorViewHolder accountErrorHolder = (ErrorViewHolder) holder;
				accountErrorHolder.descriptionView.setText(R.string.preflight_error_no_accounts);
				break;
			case 3:
				// no projects error
				ErrorViewHolder projectErrorHolder = (ErrorViewHolder) holder;
				projectErrorHolder.descriptionView.setText(R.string.preflight_error_no_projects);
				break;
		}
	}

	@Override
	public int getItemCount()
	{
		return _items.size();
	}

	@Override
	public int getItemViewType(int position)
	{
		final Object o = _items.get(position);
		// An unrecognised object is logged and keeps the fallback 0, the account type. For
		// example, [account, publication, NoProjectsError] gives the types 0, 1, 3.
		int type = 0;

		if(o instanceof MasterAccount)
		{
			// account
			type = 0;
		}
		else if(o instanceof PreflightPublication)
		{
			// publication
			type = 1;
		}
		else if(o instanceof NoAccountsError)
		{
			// no accounts error
			type = 2;
		}
		else if(o instanceof NoProjectsError)
		{
			// no projects error
			type = 3;
		}
		else
		{
			DpsLog.e(DpsLogCategory.PREFLIGHT, "Unknown object in recycler view");
		}

		return type;
	}

	private static class AccountViewHolder extends RecyclerView.ViewHolder
	{
		public TextView accountView;

		public AccountViewHolder(View view)
		{
			super(view);

			accountView = (TextView) view.findViewById(R.id.account_name);
		}
	}

	/**
	 * Not static, because the logo code uses the adapter's _threadUtils, _settingsService and
	 * _context.
	 */
	private class PublicationViewHolder extends RecyclerView.ViewHolder
	{
		public TextView nameView;
		public ImageView logoView;

		public PublicationViewHolder(View view)
		{
			super(view);

			nameView = (TextView) view.findViewById(R.id.project_name);
			logoView = (ImageView) view.findViewById(R.id.project_logo);
		}

		/**
		 * The publication this holder now shows. The signal handler compares against it to ignore
		 * updates after a rebind.
		 */
		private PreflightPublication _publication;

		private void setPublication(PreflightPublication publication)
		{
			// The single handler instance is removed from the old publication before it is added
			// to the new one, so a recycled holder stops hearing the old publication's logo
			// changes.
			if (_publication != null)
				_publication.getLogoHrefChangedSignal().remove(_logoChangedHandler);

			_publication = publication;

			_publication.getLogoHrefChangedSignal().add(_logoChangedHandler);

			// Resetting to the placeholder keeps a recycled view from showing the previous card's
			// logo.
			logoView.setImageResource(R.drawable.preflight_placeholder);

			if (_publication.getLogoHref() != null)
			{
				loadLogo();
			}
			else
			{
				// Clearing cancels any Glide request still pending for this view, so an earlier
				// load cannot replace the placeholder.
				Glide.clear(logoView);
			}
		}

		private final Signal.Handler<String> _logoChangedHandler = new Signal.Handler<String>()
		{
			@Override
			public void onDispatch(final String data)
			{
				// A null href leaves the current image as it is.
				if (data == null)
					return;

				// Captured on the dispatching thread, because a rebind can change _publication
				// before the posted runnable runs.
				final PreflightPublication publicationAtRequestTime = _publication;

				// Reload on the UI thread, only if the holder still shows the same publication.
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (_publication == publicationAtRequestTime)
							loadLogo();
					}
				});
			}
		};

		private void loadLogo()
		{
			// The load is skipped once the activity is destroyed, since Glide.with ties the
			// request to that activity's lifecycle.
			if (!_context.isDestroyed())
			{
				// The href is turned into a delivery URL by the settings service.
				// DiskCacheStrategy.SOURCE caches the original downloaded data instead of resized
				// results.
				Glide.with(_context)
						.load(_settingsService.createDeliveryUrlOnUiThread(_publication.getLogoHref()))
						.fitCenter()
						.animate(R.anim.abc_fade_in)
						.placeholder(R.drawable.preflight_placeholder)
						.diskCacheStrategy(DiskCacheStrategy.SOURCE)
						.into(logoView);
			}
		}
	}

	private static class ErrorViewHolder extends RecyclerView.ViewHolder
	{
		public TextView descriptionView;

		public ErrorViewHolder(View view)
		{
			super(view);

			descriptionView = (TextView) view.findViewById(R.id.error_description);
			// LinkMovementMethod makes any links in the error text clickable.
			descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * A marker with no state; placing an instance in the list produces view type 2, and
	 * NoProjectsError below produces type 3.
	 */
	static class NoAccountsError
	{ }

	static class NoProjectsError
	{ }
}
