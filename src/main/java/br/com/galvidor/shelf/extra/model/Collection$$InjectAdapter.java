/*
 * Builds Collection objects for Dagger and fills in their injected fields. The Linker first calls
 * attach, which resolves one binding for each of the six injected fields plus a members binding
 * for ContentElement. getDependencies then reports all seven bindings so the Linker links them
 * too. get builds a Collection with its no-argument constructor and passes it to injectMembers,
 * which copies each resolved dependency into the object's package-private fields. It then lets the
 * ContentElement binding inject the inherited members. The binding fields stay null until attach
 * has run, so get and injectMembers depend on that order.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.entitlement.EntitlementService;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;
import br.com.galvidor.shelf.extra.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection binding class for Collection.
 */
public final class Collection$$InjectAdapter extends Binding<Collection> implements MembersInjector<Collection>, Provider<Collection> {
  /**
   * Each binding stays null until attach assigns it, and injectMembers dereferences every one of
   * them.
   */
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The first key is the provide key and the second the members-injection key. The false flag
    // marks the binding as not a singleton, so each get call builds a separate Collection.
    super("br.com.galvidor.shelf.extra.model.Collection", "members/br.com.galvidor.shelf.extra.model.Collection", false, Collection.class);
  }

  /*
   * Programatically request bindings from the {@link Linker}, which will
   * verify the field types have a properly constructed binding.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("br.com.galvidor.shelf.extra.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("br.com.galvidor.shelf.extra.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // The superclass is requested by its members key with mustHaveInjections false, so linking
    // succeeds even if ContentElement declares no injected members itself.
    supertype = (Binding<ContentElement>)linker.requestBinding("members/br.com.galvidor.shelf.extra.model.ContentElement", Collection.class, getClass().getClassLoader(), /* mustHaveInjections = */ false, /* library = */ true);
  }

  /*
   * Add our dependencies to the set of getBindings that need injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /*
   * Creates a new Collection and injects its members.
   */
  @Override public Collection get() {
    // The no-argument constructor leaves every descriptor-derived field at its default, so the
    // object gets its data later from the database or from updateWith.
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  /*
   * Populate the injectable dependencies of the parent class.
   */
  @Override public void injectMembers(Collection object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // The inherited ContentElement members are filled last, through the supertype binding, because
    // those fields belong to the superclass rather than to Collection.
    supertype.injectMembers(object);
  }
}
