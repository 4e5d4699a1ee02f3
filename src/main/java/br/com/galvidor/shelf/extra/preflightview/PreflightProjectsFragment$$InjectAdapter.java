/*
 * Dagger binding that creates a PreflightProjectsFragment with its no-arg constructor and then
 * fills the fragment's _threadUtils and _preflightModel from the graph. attach resolves both
 * bindings by class-name key and getDependencies reports them as members dependencies. There is no
 * supertype binding, so no inherited fields are injected. attach must run before get or
 * injectMembers.
 */
package br.com.galvidor.shelf.extra.preflightview;

import br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Binding adapter used by dependency injection to inject the dependencies of PreflightProjectsFragment.
 */
public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements Provider<PreflightProjectsFragment>, MembersInjector<PreflightProjectsFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreflightModel> _preflightModel;

  public PreflightProjectsFragment$$InjectAdapter() {
    // Both a provide key and a members key are given, so the graph can build the fragment as well
    // as inject an existing one.
    super("br.com.galvidor.shelf.extra.preflightview.PreflightProjectsFragment", "members/br.com.galvidor.shelf.extra.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
    _preflightModel = (Binding<PreflightModel>) linker.requestBinding("br.com.galvidor.shelf.extra.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as members dependencies, because the constructor takes no arguments.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preflightModel);
  }

  @Override
  public PreflightProjectsFragment get() {
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    // The fields are set after construction, so they are still null while the constructor runs.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProjectsFragment object) {
    object._threadUtils = _threadUtils.get();
    object._preflightModel = _preflightModel.get();
  }

}
