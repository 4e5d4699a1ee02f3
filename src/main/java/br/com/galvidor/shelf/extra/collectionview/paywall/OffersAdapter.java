/*
 * Feeds a list of offer rows for one content element. The offer list is fetched once from the
 * entitlement service at construction and can be replaced later with setOffers, which redraws the
 * rows. Each bound row shows the offer's label, an optional description and the price. It also
 * gets the element, the offer, the gesture flag and the executor so that a click on it can start a
 * purchase.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.entitlement.Offer;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Strings;

import java.util.List;

public class OffersAdapter extends RecyclerView.Adapter<OffersAdapter.OffersViewHolder> {

	public static class OffersViewHolder extends RecyclerView.ViewHolder {
		public final TextView titleView;
		public final TextView descriptionView;
		public final TextView priceView;

		public OffersViewHolder(View view) {
			super(view);

			titleView = (TextView)view.findViewById(R.id.offers_item_title);
			descriptionView = (TextView)view.findViewById(R.id.offers_item_description);
			priceView = (TextView)view.findViewById(R.id.offers_item_price);
		}
	}

	private final ContentElement _element;
	private List<Offer> _offers = null;
	private final BackgroundExecutor _executor;
	private final boolean _customGesturesEnabled;

	public OffersAdapter(ContentElement element, boolean customGesturesEnabled, EntitlementService entitlementService, BackgroundExecutor executor) {
		_element = element;
		_customGesturesEnabled = customGesturesEnabled;
		_executor = executor;
		// The result may be null, in which case getItemCount reports zero rows.
		_offers = entitlementService.getExistingOffers(_element);
	}

	@Override
	public OffersViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_offers_item, parent, false);
		return new OffersViewHolder(view);
	}

	@Override
	public void onBindViewHolder(OffersViewHolder holder, int position) {
		// A position past the end, for example position 3 when only 3 offers exist, blanks the row
		// and logs an error instead of throwing.
		if (_offers != null && position < _offers.size()) {
			final Offer offer = _offers.get(position);

			holder.titleView.setText(offer.label);

			// An offer with a null or empty description has its description view removed from the
			// layout rather than shown blank.
			holder.descriptionView.setVisibility(Strings.isNullOrEmpty(offer.description) ? View.GONE : View.VISIBLE);
			holder.descriptionView.setText(offer.description);

			holder.priceView.setText(offer.price);

			((OfferItemView)holder.itemView).init(_element, offer, _customGesturesEnabled, _executor);
		}
		else {
			holder.titleView.setText(null);

			holder.descriptionView.setVisibility(View.GONE);

			holder.priceView.setText(null);

			DpsLog.e(DpsLogCategory.OFFERS, "Offer does not exist for position %d", position);
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Every row uses the same layout, so one constant type is returned for all positions.
		return 1;
	}

	@Override
	public int getItemCount() {
		return _offers == null ? 0 : _offers.size();
	}

	public void setOffers(List<Offer> offers) {
		_offers = offers;
		// Rebinds every row against the new list; passing null leaves the list empty.
		notifyDataSetChanged();
	}
}
