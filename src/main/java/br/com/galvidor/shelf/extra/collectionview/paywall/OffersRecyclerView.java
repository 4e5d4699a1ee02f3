/*
 * A DpsRecyclerView that lays out its items as a vertical linear list, set up in the constructor
 * used when it is inflated from XML.
 */
package br.com.galvidor.shelf.extra.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import br.com.galvidor.shelf.extra.collectionview.view.DpsRecyclerView;

public class OffersRecyclerView extends DpsRecyclerView {
	public OffersRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutManager(new LinearLayoutManager(context));
	}
}
