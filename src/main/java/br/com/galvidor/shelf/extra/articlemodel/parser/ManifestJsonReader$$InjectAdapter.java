/*
 * Dagger binding that supplies ManifestJsonReader instances with their ManifestJsonParser field
 * set. attach looks up the parser binding by its class name, and getDependencies reports it as a
 * members-injection dependency. get then constructs a reader and injects the parser. attach has to
 * come first, because _manifestJsonParser is null until it runs.
 */
package br.com.galvidor.shelf.extra.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding} of {@code br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader}
 * and its members.
 */
public final class ManifestJsonReader$$InjectAdapter extends Binding<ManifestJsonReader>
        implements MembersInjector<ManifestJsonReader>, Provider<ManifestJsonReader> {
    private Binding<ManifestJsonParser> _manifestJsonParser;

    public ManifestJsonReader$$InjectAdapter() {
        super(
                "br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader",
                "members/br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonReader",
                true, ManifestJsonReader.class);
    }

    @Override
    public void attach(Linker linker) {
        _manifestJsonParser = (Binding<ManifestJsonParser>) linker.requestBinding(
                "br.com.galvidor.shelf.extra.articlemodel.parser.ManifestJsonParser", ManifestJsonReader.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._manifestJsonParser);
    }

    @Override
    public ManifestJsonReader get() {
        ManifestJsonReader result = new ManifestJsonReader();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ManifestJsonReader object) {
        // get calls this method, and it can also fill in a reader that was constructed elsewhere.
        object._manifestJsonParser = this._manifestJsonParser.get();
    }
}
