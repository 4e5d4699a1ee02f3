/*
 * Supplies Dagger with the members injection for ImageCardView. attach asks the Linker for one
 * binding per injected field, plus the members binding of CardView. getDependencies reports all of
 * them as members-injection dependencies. injectMembers copies each binding's instance into the
 * matching package-private field of the view and then hands the same object to the CardView
 * binding. attach must run before the other two methods, because every binding field stays null
 * until it does.
 */
package br.com.galvidor.shelf.extra.browseview.view;

import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.analytics.BannerEvents;
import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.operation.OperationFactory;
import br.com.galvidor.shelf.extra.operation.OperationManager;
import br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.FontUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding} implementation for ImageCardView,
 * using members injection only (constructor does not do any injection).
 */
public final class ImageCardView$$InjectAdapter extends Binding<ImageCardView> implements MembersInjector<ImageCardView>
{
    private Binding<SettingsService> _settingsService;
    private Binding<PreferencesService> _preferencesService;
    private Binding<BackgroundExecutor> _executor;
    private Binding<ThreadUtils> _threadUtils;
    private Binding<CollectionEvents> _collectionEvents;
    private Binding<ArticleEvents> _articleEvents;
    private Binding<BannerEvents> _bannerEvents;
    private Binding<FontUtils> _fontUtils;
    private Binding<OperationManager> _operationManager;
    private Binding<ApplicationDownloadManager> _downloadManager;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<OperationFactory> _operationFactory;
    /**
     * Members binding of the superclass, so fields declared in CardView are injected on the same
     * object; it injects an existing CardView and does not provide new ones.
     */
    private Binding<CardView> supertype;

    public ImageCardView$$InjectAdapter()
    {
        // The provide key is null, so this binding can only inject members into a view that
        // already exists and never constructs one; the members/ key with the full class name
        // identifies it to the graph.
        super(null, "members/br.com.galvidor.shelf.extra.browseview.view.ImageCardView", false, ImageCardView.class);
    }


    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified class name, with ImageCardView as the requester; the
        // casts are unchecked and rely on the Linker returning a binding of the named type.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService",
                ImageCardView.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.PreferencesService",
                ImageCardView.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor",
                ImageCardView.class, getClass().getClassLoader());
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils",
                ImageCardView.class, getClass().getClassLoader());
        _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents",
                ImageCardView.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.ArticleEvents",
                ImageCardView.class, getClass().getClassLoader());
        _bannerEvents = (Binding<BannerEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.BannerEvents",
                ImageCardView.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FontUtils",
                ImageCardView.class, getClass().getClassLoader());
        _operationManager = (Binding<OperationManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationManager",
                ImageCardView.class, getClass().getClassLoader());
        _downloadManager = (Binding<ApplicationDownloadManager>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.download.ApplicationDownloadManager",
                ImageCardView.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils",
                ImageCardView.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.operation.OperationFactory",
                ImageCardView.class, getClass().getClassLoader());
        // Unlike the field keys, this one carries the members/ prefix, so it resolves to the
        // injector of CardView's fields rather than to a provider; the two extra flags are passed
        // only for this request.
        supertype = (Binding<CardView>) linker.requestBinding("members/br.com.galvidor.shelf.extra.browseview.view.CardView",
                ImageCardView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Only the members set is filled, because this binding has no constructor dependencies;
        // all thirteen bindings, supertype included, are listed so the graph can link them before
        // any injection.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_articleEvents);
        injectMembersBindings.add(_bannerEvents);
        injectMembersBindings.add(_fontUtils);
        injectMembersBindings.add(_operationManager);
        injectMembersBindings.add(_downloadManager);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ImageCardView object)
    {
        // Each get() runs at injection time, after attach; whether two cards share an instance
        // depends on how the providing binding is scoped.
        object._settingsService = _settingsService.get();
        object._preferencesService = _preferencesService.get();
        object._executor = _executor.get();
        object._threadUtils = _threadUtils.get();
        object._collectionEvents = _collectionEvents.get();
        object._articleEvents = _articleEvents.get();
        object._bannerEvents = _bannerEvents.get();
        object._fontUtils = _fontUtils.get();
        object._operationManager = _operationManager.get();
        object._downloadManager = _downloadManager.get();
        object._deviceUtils = _deviceUtils.get();
        object._operationFactory = _operationFactory.get();
        // Superclass fields are filled last, after this class's twelve fields.
        supertype.injectMembers(object);
    }
}
