/*
 * Builds Article objects and fills their injected fields through Dagger's runtime binding graph.
 * attach must run before get or injectMembers, because it resolves both bindings those methods
 * read. One binding is the parser and the other is the members binding for DynamicContent.
 * getDependencies reports both to the graph as members-injection dependencies. get creates an
 * Article through its package-private constructor and hands it to injectMembers, which sets the
 * parser field and then lets the DynamicContent binding fill the inherited fields.
 */
package br.com.galvidor.shelf.extra.model;

import br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article> {
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<DynamicContent> supertype;

    public Article$$InjectAdapter() {
        // The first key is the one Article is provided under and the "members/" key is the one its
        // fields are injected under; false marks the binding as not a singleton.
        super("br.com.galvidor.shelf.extra.model.Article", "members/br.com.galvidor.shelf.extra.model.Article", false, Article.class);
    }

    @Override
    public void attach(Linker linker) {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.EntityDeliveryServiceParser", Article.class, getClass().getClassLoader());
        supertype = (Binding<DynamicContent>) linker.requestBinding("members/br.com.galvidor.shelf.extra.model.DynamicContent", Article.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Article get() {
        Article result = new Article();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Article object) {
        object._entityParser = _entityParser.get();
        // The DynamicContent binding injects the fields declared in the superclass, so an Article
        // from get is fully injected.
        supertype.injectMembers(object);
    }

}
