/*
 * Supplies Dagger members injection for SignInOperation. attach resolves the
 * AuthenticationProvider binding and the Operation supertype's members binding, and
 * getDependencies lists both. injectMembers sets the provider field and then lets the supertype
 * binding inject the inherited members.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** 
 * A binding for {@code public class SignInOperation extends Operation<Void>}
 * <p>
 */
public final  class SignInOperation$$InjectAdapter extends Binding<SignInOperation>
    implements MembersInjector<SignInOperation> {

  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> _supertype;

  public SignInOperation$$InjectAdapter() {
    // No provide key is given, so the graph never creates SignInOperation itself. Callers build it
    // with the username and password and pass it here for field injection.
    super(null, "members/br.com.galvidor.shelf.extra.operation.SignInOperation", false, SignInOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
    _supertype = (Binding<Operation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_supertype);
  }

  @Override
  public void injectMembers(SignInOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    _supertype.injectMembers(object);
  }

}
