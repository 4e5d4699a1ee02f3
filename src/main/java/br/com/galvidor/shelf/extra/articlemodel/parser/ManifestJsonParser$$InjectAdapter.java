/*
 * Dagger binding that builds ManifestJsonParser instances and fills their _jsonFactory field.
 * attach must run first, because it obtains the JsonFactory binding from the linker. get then
 * constructs the parser and calls injectMembers, which copies in the factory that the binding
 * supplies.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonParser}
 * and its members.
 */
public final class ManifestJsonParser$$InjectAdapter extends Binding<ManifestJsonParser>
        implements MembersInjector<ManifestJsonParser>, Provider<ManifestJsonParser> {
    private Binding<JsonFactory> _jsonFactory;

    public ManifestJsonParser$$InjectAdapter() {
        // Passes the provider key, the members-injection key, true for singleton scope to match
        // @Singleton, and the class as the requester.
        super(
                "br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonParser",
                "members/br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonParser",
                true, ManifestJsonParser.class);
    }

    @Override
    public void attach(Linker linker) {
        _jsonFactory = (Binding<JsonFactory>) linker.requestBinding(
                "com.fasterxml.jackson.core.JsonFactory", ManifestJsonParser.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The factory is declared as a members-injection dependency, not a constructor one,
        // because it is set on a field after construction.
        injectMembersBindings.add(this._jsonFactory);
    }

    @Override
    public ManifestJsonParser get() {
        ManifestJsonParser result = new ManifestJsonParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ManifestJsonParser object) {
        object._jsonFactory = this._jsonFactory.get();
    }
}
