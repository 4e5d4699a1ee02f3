/*
 * Wires the dependencies of HtmlArticleContentViewController into it for the Dagger 1 object
 * graph. attach asks the linker for three bindings: one for ContentFactory, one for
 * ArticleViewUtils and the members binding of AbstractArticleContentViewController.
 * getDependencies reports all three as members-injection dependencies. injectMembers then fills
 * the two fields from their bindings and passes the object on to the superclass binding. attach
 * must run before injectMembers, because the binding fields stay null until it does.
 */
package br.com.galvidor.shelf.extra.collectionview.controller;

import br.com.galvidor.shelf.extra.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@link HtmlArticleContentViewController}.
 */
public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
	private Binding<ContentFactory> _contentFactory;
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<AbstractArticleContentViewController> supertype;

	public HtmlArticleContentViewController$$InjectAdapter() {
		// The provide key is null and only a members/ key is given, so this binding fills fields
		// and never constructs the object; the false flag marks it as not a singleton.
		super(null, "members/br.com.galvidor.shelf.extra.collectionview.controller.HtmlArticleContentViewController", false, HtmlArticleContentViewController.class);
	}

	@Override public void attach(Linker linker) {
		_contentFactory = (Binding<ContentFactory>) linker.requestBinding("br.com.galvidor.shelf.extra.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
		supertype = (Binding<AbstractArticleContentViewController>) linker.requestBinding("members/br.com.galvidor.shelf.extra.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_contentFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override public void injectMembers(HtmlArticleContentViewController object) {
		object._contentFactory = _contentFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		supertype.injectMembers(object);
	}

}
