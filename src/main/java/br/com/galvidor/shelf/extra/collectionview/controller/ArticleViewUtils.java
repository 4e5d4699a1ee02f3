/*
 * Helpers that work out how to display collection content. They decide whether an article is HTML
 * and resolve its HTML file URI, classify a sideloaded directory by its manifest files, decide
 * when an article or collection needs a content or entitlement refresh, and turn a saved article
 * scroll position into a pixel offset. The only shared state is the injected executor, which is
 * used just to run collection entitlement refreshes in the background.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import android.graphics.Rect;
import android.net.Uri;

import br.com.galvidor.shelf.extra.articlemodel.HtmlAsset;
import br.com.galvidor.shelf.extra.articlemodel.LayoutType;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ArticleScrollPosition;
import br.com.galvidor.shelf.extra.model.Collection;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.Tile;
import br.com.galvidor.shelf.extra.model.enums.AccessState;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.model.vo.DynamicContentManifestDescriptor;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ArticleViewUtils {
	/**
	 * Filled in by the injection adapter after construction, so it is null if the class is built
	 * with new and never injected.
	 */
	@Inject BackgroundExecutor _executor;
	
	@Inject public ArticleViewUtils() { }
	
	public enum DirectoryType { ARTICLE_COLLECTION, FOLIO_ARTICLE, JUPITER_ARTICLE, NONE }
	
	public boolean isHtmlArticle(ContentElement<?> element) {
		return isJupiterHtmlArticle(element) || isLegacyHtmlArticle(element);
	}
	
	/**
	 * An article served from PhoneGap counts as HTML whatever its manifest says; otherwise its
	 * manifest must exist and report an HTML index type. Non-articles always give false.
	 */
	public boolean isJupiterHtmlArticle(ContentElement<?> element) {
		boolean result = false;
		if (element instanceof Article) {
			Article article = ((Article)element);
			if (article.isServedFromPhoneGap()) {
				result = true;
			} else {
				DynamicContentManifestDescriptor manifest = article.getManifest();
				if (manifest != null && manifest.isHtmlIndexType()) {
					result = true;
				}
			} 
		}
		return result;
	}
	
	public boolean isLegacyHtmlArticle(ContentElement<?> element) {
		boolean result = false;
		if (element instanceof Article) {
			List<Tile> tiles = ((Article)element).getTiles();
			// Needs exactly one tile and that tile must hold an HtmlAsset; zero tiles or two or
			// more tiles give false.
			result = tiles.size() == 1 && (tiles.get(0).content instanceof HtmlAsset);
		}
		return result;
	}
	
	/**
	 * Checks in order: a PhoneGap article's content href is parsed as is; a manifest with a
	 * "text/html" index is resolved against the content root as a file URI; a legacy
	 * single-HtmlAsset-tile article is resolved the same way; anything else returns null, which
	 * callers must handle.
	 */
	public Uri getDynamicContentHtmlUri(DynamicContent dynamicContent) {
		Uri uri;
		if (dynamicContent instanceof Article && ((Article)dynamicContent).isServedFromPhoneGap()) {
			uri = Uri.parse(dynamicContent.getContentHref());
		} else {
			DynamicContentManifestDescriptor manifest = dynamicContent.getManifest();
			if (manifest != null && "text/html".equals(manifest.indexType)) {
				File file = new File(dynamicContent.getRoot(), manifest.indexHRef);
				uri = Uri.fromFile(file);
			} else if (dynamicContent instanceof Article) {
				List<Tile> tiles = ((Article)dynamicContent).getTiles();
				if (tiles.size() == 1 && (tiles.get(0).content instanceof HtmlAsset)) {
					File file = new File(dynamicContent.getRoot(), tiles.get(0).content.source);
					uri = Uri.fromFile(file);
				} else {
					uri = null;
				}
			} else {
				uri = null;
			}
		}
		return uri;
	}
	
	/**
	 * File names are compared without regard to case, and only the root and one level of
	 * subdirectories are scanned. listFiles returns null for a non-directory or an I/O error,
	 * which falls through to NONE.
	 */
	public DirectoryType getSideloadedDirectoryType(File rootDirectory) {
		boolean containsFolioManifest = false;
		boolean containsJupiterManifest = false;
		boolean containsSubFolioManifest = false;
		boolean containsSubJupiterManifest = false;
		
		File[] subfiles = rootDirectory.listFiles();
		if (subfiles != null) {
			for (File subfile : subfiles) {
				if (subfile == null)
					continue;
				if ("manifest.xml".compareToIgnoreCase(subfile.getName()) == 0) {
					containsJupiterManifest = true;
				} else if ("Folio.xml".compareToIgnoreCase(subfile.getName()) == 0) {
					containsFolioManifest = true;										
				} else if (subfile.isDirectory()) {
					File[] subsubfiles = subfile.listFiles();
					if (subsubfiles != null) {
						for (File subsubfile : subsubfiles) {
							if (subsubfile == null)
								continue;
							// Each flag only ever goes from false to true, so once it is set the
							// name comparison is skipped.
							if (!containsSubFolioManifest && "Folio.xml".compareToIgnoreCase(subsubfile.getName()) == 0) {
								containsSubFolioManifest = true;										
							} else if (!containsSubJupiterManifest && "manifest.xml".compareToIgnoreCase(subsubfile.getName()) == 0) {
								containsSubJupiterManifest = true;
							}
						}
					}
				}
			}
		}
		// Precedence: manifest.xml at the root gives JUPITER_ARTICLE. Folio.xml at the root with
		// none in any subdirectory gives FOLIO_ARTICLE. manifest.xml in a subdirectory, or
		// Folio.xml at both levels, gives ARTICLE_COLLECTION. For example, root/Folio.xml plus
		// root/a/Folio.xml is a collection.
		return containsJupiterManifest 
				? DirectoryType.JUPITER_ARTICLE
				: containsFolioManifest && !containsSubFolioManifest
						? DirectoryType.FOLIO_ARTICLE
					  : containsSubJupiterManifest || (containsFolioManifest && containsSubFolioManifest)
					  	? DirectoryType.ARTICLE_COLLECTION
					  	: DirectoryType.NONE; 
	}
	
	public boolean needsUpdateOperation(final Article article, final Collection collection) {
		// Short-circuit: if the article is an unsideloaded shell, the entitlement check is
		// skipped, so no background collection refresh is queued.
		return needsRefresh(article) || (needsSynchronousEntitlementRefresh(collection, article) && needsEntitlementRefresh(article));
	}
	
	public boolean needsRefresh(ContentElement contentElement) {
		return contentElement.isShell() && !contentElement.isSideloaded();
	}
	
	/**
	 * Sideloaded articles and FREE articles never need an entitlement refresh. Any element that is
	 * neither a Collection nor an Article throws.
	 */
	public boolean needsEntitlementRefresh(final ContentElement element) {
		final boolean result;
		if (element instanceof Collection) {
			result = !element.hasEntitlement();
		} else if (element instanceof Article){
			result = !element.isSideloaded() 
					&& ((Article)element).getAccessState() != AccessState.FREE
					&& !element.hasEntitlement();
		} else {
			throw new IllegalArgumentException("Unexpected ContentElement " + element);
		}
		return result;
	}
	
	/**
	 * Returns true only when the collection lacks entitlement and the article is not FREE. For a
	 * FREE article the collection refresh is queued on the executor and false is returned, so the
	 * caller does not wait.
	 */
	public boolean needsSynchronousEntitlementRefresh(final Collection collection, final Article article) {
		boolean result = false;
		if (needsEntitlementRefresh(collection)) {
			if (article.getAccessState() == AccessState.FREE) {
				DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Asynchronously updating collection entitlements for %s", collection.getId());
				_executor.execute(new Runnable() {
					@Override
					public void run() {
						collection.refreshEntitlements();
					}
				});
			} else {
				result = true;
			}
		}
		return result;
	}
	
	public int calculateArticleOffset(CollectionElement collectionElement, Article article, int unscaledPageGap) {
		int articleOffset = 0;
		if (collectionElement != null && article != null) {
			// The scroll position must be an ArticleScrollPosition, or this cast throws
			// ClassCastException. A null element, a null article, a missing position or an article
			// with no tiles leaves the offset at 0.
			ArticleScrollPosition articleScrollPosition = (ArticleScrollPosition) collectionElement.getScrollPosition();
			List<Tile> tiles = article.getTiles();
			if (articleScrollPosition != null && !tiles.isEmpty()) {
				boolean articleIsHorizontal = article.getLayoutPolicy() == LayoutType.HORIZONTAL;
				// Only the forced-recalculate option derives the offset from tile bounds;
				// otherwise the stored pixel offset is returned unchanged.
				if (articleScrollPosition.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
					int targetTile = 0;
					double offsetInTile = articleScrollPosition.getFractionOffset();
					if (articleScrollPosition.isPercentage()) {
						// Convert the percentage of the whole article into a tile index and a fraction within that tile
						double distanceTraveled=0;
						for (Tile tile : tiles) {
							distanceTraveled += articleIsHorizontal
								? tile.bounds.width()
								: tile.bounds.height();
						}
						// Here the fraction offset is read as a percentage from 0 to 100. With
						// tile lengths 100, 200 and 100 and a value of 50, the distance is 200;
						// the loop then steps past tile 0 (100 left) and stops in tile 1 with
						// offsetInTile = 100/200 = 0.5.
						distanceTraveled *= offsetInTile/100.0;
						for (Tile tile : tiles) {
							int tileSideLength = articleIsHorizontal
								? tile.bounds.width()
								: tile.bounds.height();
							if (distanceTraveled-tileSideLength<=0) {
								offsetInTile=distanceTraveled/(double)tileSideLength;
								break;
							} else {
								distanceTraveled -= tileSideLength;
								targetTile++;
							}
						}
					} else {
						targetTile = articleScrollPosition.getFocusIndex();
					}
					// A percentage above 100 runs the loop past every tile, giving tiles.size(),
					// which lands here as the start of the last tile. A focus index of -1 also
					// means the last tile, and any other negative index means the first tile.
					if (targetTile==-1 || targetTile >= tiles.size()) {
						targetTile = tiles.size()-1;
						offsetInTile=0;
					} else if (targetTile < 0) {
						targetTile = 0;
						offsetInTile=0;
					}
					
					Rect targetBounds = tiles.get(targetTile).bounds;
					int horizontalOffset = (int) Math.round((articleIsHorizontal
							? targetBounds.width()
							: targetBounds.height()) * offsetInTile);
					
					// A vertical example: targetTile 2 with top 300, length 200, offsetInTile 0.25
					// and gap 10 gives 300 + 50 + 10 = 360.
					articleOffset = articleIsHorizontal
							? targetBounds.left + horizontalOffset
							: targetBounds.top + horizontalOffset + (targetTile-1) * unscaledPageGap;
				} else {
					articleOffset = articleScrollPosition.getPixelOffset();
				}
			}
		}
		return articleOffset;
	}
}
