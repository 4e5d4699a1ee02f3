/*
 * Builds the list of refresh steps for one piece of dynamic content, run through the OperationList
 * base class. Each item pairs a check from ArticleViewUtils with an operation to submit.
 * Non-article content gets only the metadata refresh. Articles also get collection entitlements,
 * article product ids and article entitlements, listed in that order. Every check calls the
 * injected ArticleViewUtils, so injection must finish before getItems() is used.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.operation.Operation;
import br.com.galvidor.shelf.extra.operation.OperationList;
import br.com.galvidor.shelf.extra.operation.OperationProgress;

import java.io.FileNotFoundException;

import javax.inject.Inject;

public class DynamicContentUpdateOperationList extends OperationList {

	/**
	 * This field is filled by the generated Dagger adapter, not by the constructor, and stays null
	 * until members injection runs.
	 */
	@Inject ArticleViewUtils _articleViewUtils;

	private final Collection _collection;
	private final DynamicContent _dynamicContent;

	public DynamicContentUpdateOperationList(DynamicContent dynamicContent, Collection collection) {
		_collection = collection;
		_dynamicContent = dynamicContent;
	}

	@Override
	protected OperationListItem[] getItems() {

		// The metadata refresh is the first element in both arrays built below.
		OperationListItem refresh = new OperationListItem() {
			@Override
			public boolean needsToPerformOperation() {
				return _articleViewUtils.needsRefresh(_dynamicContent);
			}

			@Override
			public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _dynamicContent.getId());
				return _dynamicContent.refresh();
			}
		};

		OperationListItem[] items;

		// Only Article instances get the entitlement items, because two of those items cast
		// _dynamicContent to Article.
		if (!(_dynamicContent instanceof Article)) {
			items = new OperationListItem[] { refresh };
		}
		else {
			OperationListItem refreshCollectionEntitlements = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, (Article) _dynamicContent);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
					return _collection.refreshEntitlements();
				}
			};

			OperationListItem refreshArticleProductIds = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					// The product id and article entitlement items share this condition: both the
					// collection and the content must need an entitlement refresh, otherwise both
					// items are skipped.
					return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _dynamicContent.getId());
					return ((Article) _dynamicContent).refreshProductIds();
				}

				@Override
				public boolean isFailureTerminal() {
					// don't consider product id download failures terminal
					return false;
				}

			};

			OperationListItem refreshArticleEntitlements = new OperationListItem() {
				@Override
				public boolean needsToPerformOperation() {
					return _articleViewUtils.needsEntitlementRefresh(_collection) && _articleViewUtils.needsEntitlementRefresh(_dynamicContent);
				}

				@Override
				public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
					DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _dynamicContent.getId());
					return _dynamicContent.refreshEntitlements();
				}
			};

			items = new OperationListItem[] { refresh, refreshCollectionEntitlements, refreshArticleProductIds, refreshArticleEntitlements };
		}

		return items;
	}

	@Override
	public String getThreadDescription() {
		// The content id is returned as the thread description.
		return _dynamicContent.getId();
	}
}
