/*
 * Lets Dagger's object graph build and fill an OperationFactory. attach asks the Linker for one
 * binding per dependency, keyed by the dependency's fully qualified type name. getDependencies
 * reports all of them as members-injection dependencies. get creates the instance with the
 * no-argument constructor, and injectMembers then copies each binding's value into the matching
 * field. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.analytics.CollectionEvents;
import br.com.galvidor.shelf.extra.analytics.SearchEvents;
import br.com.galvidor.shelf.extra.articlemodel.parser.ArticleXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.DynamicContentManifestXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.FolioXmlReader;
import br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader;
import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.DatabaseUtils;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.FileUtils;
import br.com.galvidor.shelf.extra.utils.SharedResourceUtils;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;
import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;
import br.com.galvidor.shelf.extra.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OperationFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the OperationFactory constructor</li>
 * <li>Copying values of {@code @Inject} fields to the instance</li>
 * </ul>
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  /**
   * Eighteen bindings, one per injectable field of OperationFactory. Each stays null until attach
   * resolves it through the Linker.
   */
  private Binding<ObjectGraph> _applicationGraph;
  private Binding<DpsDownloadManager> _downloadManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<ArticleXmlReader> _articleXmlReader;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<DynamicContentManifestXmlReader> _manifestXmlReader;
  private Binding<ManifestJsonReader> _manifestJsonReader;
  private Binding<BackgroundExecutor> _executor;
  private Binding<SettingsService> _settingsService;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<SearchEvents> _searchEvents;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;

  /** Constructs a new {@code Binding<OperationFactory>} based on the `@Inject` annotation. */
  public OperationFactory$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name with a "members/"
    // prefix. The flag true marks the binding as a singleton, which matches @Singleton on
    // OperationFactory. The class itself is passed as the object that requests these bindings.
    super("br.com.galvidor.shelf.extra.operation.OperationFactory", "members/br.com.galvidor.shelf.extra.operation.OperationFactory", 
          true, OperationFactory.class);
  }
  
  /**
   * requestBinding returns an untyped Binding, so each result is cast to its specific type, and
   * the unchecked warnings from those casts are suppressed.
   */
  @SuppressWarnings("unchecked")
  /**
   * Links the dependencies of the {@code OperationFactory} @Inject-constructor
   * and of the injectable fields.
   */
  @Override public void attach(Linker linker) {
    // Requesting the ObjectGraph itself gives OperationFactory the graph it later uses to inject
    // every operation it creates. Keys are plain strings, so renaming or moving a dependency class
    // means updating its string here.
    _applicationGraph = (Binding<ObjectGraph>)linker.requestBinding("dagger.ObjectGraph", OperationFactory.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>)linker.requestBinding("br.com.galvidor.shelf.extra.downloadmanager.DpsDownloadManager", OperationFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", OperationFactory.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", OperationFactory.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", OperationFactory.class, getClass().getClassLoader());
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.factories.StreamFactory", OperationFactory.class, getClass().getClassLoader());
    _articleXmlReader = (Binding<ArticleXmlReader>)linker.requestBinding("br.com.galvidor.shelf.extra.articlemodel.parser.ArticleXmlReader", OperationFactory.class, getClass().getClassLoader());
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("br.com.galvidor.shelf.extra.articlemodel.parser.FolioXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestXmlReader = (Binding<DynamicContentManifestXmlReader>)linker.requestBinding("br.com.galvidor.shelf.extra.articlemodel.parser.DynamicContentManifestXmlReader", OperationFactory.class, getClass().getClassLoader());
    _manifestJsonReader = (Binding<ManifestJsonReader>)linker.requestBinding("br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader", OperationFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor", OperationFactory.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", OperationFactory.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.DatabaseUtils", OperationFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", OperationFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", OperationFactory.class, getClass().getClassLoader());
    _searchEvents = (Binding<SearchEvents>)linker.requestBinding("br.com.galvidor.shelf.extra.analytics.SearchEvents", OperationFactory.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding("br.com.galvidor.shelf.extra.analytics.CollectionEvents", OperationFactory.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.SharedResourceUtils", OperationFactory.class, getClass().getClassLoader());
  }

  /** Adds the bindings of the injectable fields to the members-injection dependencies. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings is left untouched because the constructor takes no parameters; every dependency
    // comes from field injection, so all eighteen go into the members set.
    injectMembersBindings.add(_applicationGraph);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_articleXmlReader);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_manifestXmlReader);
    injectMembersBindings.add(_manifestJsonReader);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_searchEvents);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
  }

  /**
   * Builds through the empty constructor and fills the fields before returning, so callers never
   * see a half-filled instance.
   */
  @Override public OperationFactory get() {
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Writes straight into package-private fields, which is why this adapter must live in the same
   * package as OperationFactory. If attach has not run, the first binding is null and this throws
   * NullPointerException.
   */
  @Override public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
    object._downloadManager = _downloadManager.get();
    object._threadUtils = _threadUtils.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._streamFactory = _streamFactory.get();
    object._articleXmlReader = _articleXmlReader.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._manifestXmlReader = _manifestXmlReader.get();
    object._manifestJsonReader = _manifestJsonReader.get();
    object._executor = _executor.get();
    object._settingsService = _settingsService.get();
    object._databaseUtils = _databaseUtils.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._searchEvents = _searchEvents.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
  }

}
