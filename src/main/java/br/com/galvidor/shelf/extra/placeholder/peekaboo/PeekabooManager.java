/*
 * Creates one shared instance through Dagger injection from a Context and a PreferencesService. It
 * holds two lookup maps, one from a collection view to its peekaboo controller and one from an
 * entity view controller to its collection view.
 */
package br.com.galvidor.shelf.extra.placeholder.peekaboo;

import android.content.Context;

import br.com.galvidor.shelf.extra.collectionview.controller.AbstractEntityViewController;
import br.com.galvidor.shelf.extra.collectionview.view.CollectionView;
import br.com.galvidor.shelf.extra.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager {

    private final Context _context;
    private final PreferencesService _preferencesService;;

    private Map<CollectionView, PeekabooController> _collectionViewMap;
    private Map<AbstractEntityViewController, CollectionView> _viewControllerMap;

    @Inject
    public PeekabooManager(
        Context context,
        PreferencesService preferencesService) {

        _collectionViewMap = new HashMap<CollectionView, PeekabooController>();
        _viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();

        _context = context;
        _preferencesService = preferencesService;
    }

}
