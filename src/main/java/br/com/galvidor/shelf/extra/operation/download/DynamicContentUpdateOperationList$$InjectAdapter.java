/*
 * Dagger members-injection binding for DynamicContentUpdateOperationList. attach() asks the linker
 * for the ArticleViewUtils binding and the OperationList members binding, and getDependencies()
 * reports both as members-injection dependencies. injectMembers() sets the field and then
 * delegates to the supertype binding. attach() must run before injectMembers(), since both binding
 * fields stay null until then.
 */
package br.com.galvidor.shelf.extra.operation.download;

import br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils;
import br.com.galvidor.shelf.extra.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link dagger.internal.Binding Binding} implementation for dagger generates methods  to inject the
 * {@link DynamicContentUpdateOperationList} class
 */
public final class DynamicContentUpdateOperationList$$InjectAdapter extends Binding<DynamicContentUpdateOperationList> implements MembersInjector<DynamicContentUpdateOperationList> {
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<OperationList> supertype;

  public DynamicContentUpdateOperationList$$InjectAdapter() {
    // No provide key is passed and the key begins with members/, so this binding only injects
    // fields into an existing instance and never constructs one.
    super(null, "members/br.com.galvidor.shelf.extra.operation.download.DynamicContentUpdateOperationList", false, DynamicContentUpdateOperationList.class);
  }

  /**
   * Links the {@link Binding bindings}
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", DynamicContentUpdateOperationList.class, getClass().getClassLoader());
    // The false and true arguments request OperationList's members binding without requiring it to
    // have injections and as a library binding, so the superclass fields are still injected.
    supertype = (Binding<OperationList>) linker.requestBinding("members/br.com.galvidor.shelf.extra.operation.OperationList", DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DynamicContentUpdateOperationList object) {
    object._articleViewUtils  = _articleViewUtils.get();
    // The subclass field is set first, then OperationList's injected fields are filled on the same
    // object.
    supertype.injectMembers(object);
  }
}
