/*
 * Drives the drawer list: position 0 is a profile row, the last position a legal footer, and each
 * position in between shows one dataset entry. Layout resource IDs double as view types, so
 * onCreateViewHolder inflates the viewType directly and onBindViewHolder branches on the same
 * values. Menu rows map position p to dataset index p - 1 and open that entry's Uri when clicked.
 * The profile row shows the current user's name and email and opens the profile activity.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.utils.UriUtils;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

import java.util.List;

public class PreflightDrawerAdapter extends RecyclerView.Adapter<PreflightDrawerAdapter.ViewHolder> {

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView _textView;
		
		public ViewHolder(View view) {
			super(view);		
			_textView = (TextView) view.findViewById(R.id.option_text);
		}

	}
	
	
	public static class ProfileViewHolder extends ViewHolder {

		public final ImageView _profilePic;
		public final TextView _profileName;
		public final TextView _profileEmail;
		
		public ProfileViewHolder(View view) {
			super(view);			
			_profilePic = (ImageView) view.findViewById(R.id.drawer_profile_picture);
			_profileName = (TextView) view.findViewById(R.id.drawer_profile_name);
			_profileEmail = (TextView) view.findViewById(R.id.drawer_profile_email);
		}
		
	}
	
	
	private final List<Pair<String, Uri>> _dataset;
	private final Context _context;
	
	
	public PreflightDrawerAdapter(List<Pair<String, Uri>> dataset, Context context) {
		_dataset = dataset;
		_context = context;
	}	
	

	// First row is the profile, last row the legal footer, the rest are menu options
	@Override 
	public int getItemViewType (int position) {	
		// With three entries the count is 5: position 0 is profile, 1 to 3 are menu, 4 is legal.
		// With an empty dataset the count is 2, so position 1 is legal and no menu row appears.
		return (position == 0) ? R.layout.drawer_preflight_profile_item
				: (position == getItemCount() - 1) ? R.layout.drawer_preflight_legal_item : R.layout.drawer_preflight_menu_item;	
	}
	
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		final View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
		ViewHolder vh;
		
		if (viewType == R.layout.drawer_preflight_profile_item) {
			// The holder wraps the inner layout found by ID, not the inflated root, so that inner
			// view becomes itemView and receives the click listener.
			final LinearLayout layout = (LinearLayout) v.findViewById(R.id.drawer_profile_layout);
			vh = new ProfileViewHolder(layout); 	
		} else {
			// Legal footer rows also get a plain ViewHolder here, but onBindViewHolder does not
			// bind them, so they keep the layout's own text.
			final RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.option_layout);
			vh = new ViewHolder(layout);	
		}
		return vh;
	}

	
	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {		
		int vhType = getItemViewType(position);

		if (vhType == R.layout.drawer_preflight_profile_item) {
			final ProfileViewHolder profileHolder = (ProfileViewHolder)holder;
			// Read on every bind, so a rebind shows whichever user is signed in at that moment.
			final AdobeAuthUserProfile profile = AdobeAuthManager.sharedAuthManager().getUserProfile();			
			profileHolder._profileName.setText(profile.getDisplayName());
			profileHolder._profileEmail.setText(profile.getEmail());
			profileHolder.itemView.setOnClickListener(new View.OnClickListener() {
	            @Override public void onClick(View v) {
					// The cast requires the adapter's context to be an Activity;
					// PreflightDrawerActivity passes itself.
					PreflightNavigator.goToProfileActivity((Activity)_context);
	            }
	        });
			updateProfilePicture();			
		}
		else if (vhType == R.layout.drawer_preflight_menu_item) {			
			// Subtracting one skips the profile row: position 1 shows dataset entry 0.
			holder._textView.setText(_dataset.get(position - 1).first);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					UriUtils.handleUri(null, null, _dataset.get(position - 1).second, false);
				}
			});
		}
	}	
	
	
	@Override
	public int getItemCount() { return _dataset.size() + 2; }
	
	
	private void updateProfilePicture() {
	}	
	
}
