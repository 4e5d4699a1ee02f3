/*
 * Lets the Dagger object graph build and fill RegistrationIntentService with its settings and push
 * services. attach looks up both bindings through the linker, and getDependencies reports them.
 * get constructs the service and passes it to injectMembers, which copies each binding's instance
 * into the matching field. attach has to run first, because the bindings start out null.
 */
package br.com.galvidor.shelf.extra.push;

import br.com.galvidor.shelf.extra.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} or {@link Provider} implementation that injects the {@code @Inject}-annotated
 * fields of its target class.
 */
public final class RegistrationIntentService$$InjectAdapter extends Binding<RegistrationIntentService>
    implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService>
{
  private Binding<SettingsService> _settingsService;

  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter()
  {
    // false means the graph does not cache instances, so each get makes a new service, while the
    // PushService it receives comes from that type's own binding.
    super("br.com.galvidor.shelf.extra.push.RegistrationIntentService", "members/br.com.galvidor.shelf.extra.push.RegistrationIntentService", false, RegistrationIntentService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker)
  {
    _settingsService = (Binding<SettingsService>)linker.requestBinding("br.com.galvidor.shelf.extra.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
    _pushService = (Binding<PushService>)linker.requestBinding("br.com.galvidor.shelf.extra.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  @Override
  public RegistrationIntentService get()
  {
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RegistrationIntentService object)
  {
    object._settingsService = _settingsService.get();
    // PushService's binding is a singleton, so every injected service shares one PushService and
    // its registration state.
    object._pushService = _pushService.get();
  }

}
