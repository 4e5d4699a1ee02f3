package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.collectionview.CollectionContext;
import br.com.galvidor.shelf.extra.collectionview.DynamicContentContext;
import br.com.galvidor.shelf.extra.signal.SignalFactory;

/**
 * Controls a PDF article that is not fit to screen: the page width fits the screen and the pages
 * scroll freely along the article's layout direction, zoomable like a fixed-layout article.
 */
public class PdfFitWidthArticleContentViewController extends FixedLayoutArticleContentViewController {

    public PdfFitWidthArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext,
                                                   int distanceFromFocusArticle, SignalFactory signalFactory,
                                                   CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, contentContext, distanceFromFocusArticle, false, signalFactory, collectionEvents, articleEvents, true);
    }
}
