/*
 * Lets the Dagger graph both create and inject SignOutOperation. attach resolves the
 * AuthenticationProvider binding and the Operation supertype's members binding, getDependencies
 * reports both, and get builds a fresh instance and injects it. Unlike the sign-in and refresh
 * adapters, this one registers a provide key, since the operation's constructor takes no
 * arguments.
 */
package br.com.galvidor.shelf.extra.operation;

import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/** 
 * A binding for {@code public class SignOutOperation extends Operation<Void>}
 * <p>
 */
public final  class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation>
    implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {

  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<Operation> _supertype;

  public SignOutOperation$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.operation.SignOutOperation", "members/br.com.galvidor.shelf.extra.operation.SignOutOperation", false, SignOutOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding("br.com.galvidor.shelf.extra.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
    _supertype = (Binding<Operation>)linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_supertype);
  }

  @Override
  public SignOutOperation get() {
    // The protected no-argument constructor is reachable because this class sits in the same
    // package. Each get call returns a new object, because the singleton flag passed to the
    // binding is false.
    SignOutOperation result = new SignOutOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SignOutOperation object) {
    object._authenticationProvider = _authenticationProvider.get();
    _supertype.injectMembers(object);
  }

}
