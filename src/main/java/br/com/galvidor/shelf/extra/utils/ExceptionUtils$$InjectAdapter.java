/*
 * Provides ExceptionUtils through constructor injection. attach links the NetworkUtils and
 * FileUtils bindings, and getDependencies lists both as dependencies needed for construction. get
 * builds each instance by passing their resolved values to the constructor. No fields are injected
 * afterward.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ExceptionUtils$$InjectAdapter extends Binding<ExceptionUtils> implements Provider<ExceptionUtils> {
  private Binding<NetworkUtils> networkUtils;
  private Binding<FileUtils> fileUtils;

  public ExceptionUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // ExceptionUtils.
    super("br.com.galvidor.shelf.extra.utils.ExceptionUtils", "members/br.com.galvidor.shelf.extra.utils.ExceptionUtils", true, ExceptionUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked") // Skipping checks for the lookups, since we know they are right
  public void attach(Linker linker) {
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.NetworkUtils", ExceptionUtils.class, getClass().getClassLoader());
    fileUtils = (Binding<FileUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.FileUtils", ExceptionUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to getBindings rather than injectMembersBindings because both are constructor
    // arguments, not injected fields.
    getBindings.add(networkUtils);
    getBindings.add(fileUtils);
  }

  @Override
  public ExceptionUtils get() {
    ExceptionUtils result = new ExceptionUtils(networkUtils.get(), fileUtils.get());
    return result;
  }

}
