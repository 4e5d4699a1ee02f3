/*
 * Dagger binding that provides ContentLifecycleDelegateFactory by calling its no-argument
 * constructor; it registers under the class-name key and the matching members key, and get builds
 * a new instance on each call.
 */
package br.com.galvidor.shelf.extra.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentLifecycleDelegateFactory>} implementation.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
    implements Provider<ContentLifecycleDelegateFactory> {

    /**
     * Creates a new InjectAdapter instance.
     */
    public ContentLifecycleDelegateFactory$$InjectAdapter() {
        super("br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory", "members/br.com.galvidor.shelf.extra.content.delegates.ContentLifecycleDelegateFactory", true,
            ContentLifecycleDelegateFactory.class);
    }

    /**
     * Returns the binding for {@code ContentLifecycleDelegateFactory}.
     */
    @Override
    public ContentLifecycleDelegateFactory get() {
        ContentLifecycleDelegateFactory result = new ContentLifecycleDelegateFactory();
        return result;
    }
}
