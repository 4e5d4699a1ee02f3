package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link MediaUtils}. Injects
 * dependencies into the object's fields as they are made available to the injecting class.
 */
public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {
    public MediaUtils$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // MediaUtils.
        super("br.com.galvidor.shelf.extra.utils.MediaUtils", "members/br.com.galvidor.shelf.extra.utils.MediaUtils", true, MediaUtils.class);
    }

    /**
     * Returns the fully injected {@link MediaUtils} instance.
     */
    @Override
    public MediaUtils get() {
        // The class has no injected fields, so plain construction is the whole injection.
        MediaUtils result = new MediaUtils();
        return result;
    }
}
