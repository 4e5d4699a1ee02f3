/*
 * Lets the Dagger object graph build and fill DpsGcmListenerService. attach looks up the
 * PushService binding and the superclass members binding through the linker, and getDependencies
 * reports both. get and injectMembers then assign the field and hand the object to the superclass
 * injector. attach must run before get or injectMembers, because both read the bindings it sets.
 */
package br.com.galvidor.shelf.extra.push;

import com.google.android.gms.gcm.GcmListenerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} or {@link Provider} implementation that injects the {@code @Inject}-annotated
 * fields of its target class.
 */
public final class DpsGcmListenerService$$InjectAdapter extends Binding<DpsGcmListenerService>
    implements MembersInjector<DpsGcmListenerService>, Provider<DpsGcmListenerService>
{
  private Binding<PushService> _pushService;

  private Binding<GcmListenerService> supertype;

  public DpsGcmListenerService$$InjectAdapter()
  {
    // The first key provides new instances and the second injects members into existing ones;
    // false marks the binding as not a singleton, so each get builds a new service.
    super("br.com.galvidor.shelf.extra.push.DpsGcmListenerService", "members/br.com.galvidor.shelf.extra.push.DpsGcmListenerService", false, DpsGcmListenerService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    _pushService = (Binding<PushService>)linker.requestBinding("br.com.galvidor.shelf.extra.push.PushService", DpsGcmListenerService.class, getClass().getClassLoader());
    supertype = (Binding<GcmListenerService>)linker.requestBinding("members/com.google.android.gms.gcm.GcmListenerService", DpsGcmListenerService.class, getClass().getClassLoader(), false, true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DpsGcmListenerService get()
  {
    DpsGcmListenerService result = new DpsGcmListenerService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsGcmListenerService object)
  {
    object._pushService = _pushService.get();
    supertype.injectMembers(object);
  }

}
