package br.com.galvidor.shelf.extra.socialshare;

import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SocialShareService>} implementation which satisfies
 * Dagger's infrastructure requirements.
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<ArticleEvents> _articleEvents;

    public SocialShareService$$InjectAdapter() {
        // The key names the provided type, the members key names its injectable fields, and true
        // marks it as a singleton.
        super("br.com.galvidor.shelf.extra.socialshare.SocialShareService", "members/br.com.galvidor.shelf.extra.socialshare.SocialShareService", true, SocialShareService.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("br.com.galvidor.shelf.extra.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
        _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("br.com.galvidor.shelf.extra.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
    }

    /**
     * Used internally to retrieve and inject a bindings's dependencies at run
     * time.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings are member dependencies, not constructor arguments, so they go in
        // injectMembersBindings.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_articleEvents);
    }

    /**
     * Returns a fully-injected instance of this binding's target.
     */
    @Override
    public SocialShareService get() {
        // The object must be built before injectMembers, because the fields are set on an existing
        // instance.
        SocialShareService result = new SocialShareService();
        injectMembers(result);
        return result;
    }

    /**
     * Injects members directly into {@code object}.
     */
    @Override
    public void injectMembers(SocialShareService object) {
        object._deviceUtils = _deviceUtils.get();
        object._articleEvents = _articleEvents.get();
    }

}
