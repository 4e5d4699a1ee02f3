package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link NotificationHelper}. Injects
 * dependencies into the object's fields as they are made available to the injecting class.
 */
public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {
    public NotificationHelper$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching @Singleton on
        // NotificationHelper.
        super("br.com.galvidor.shelf.extra.utils.NotificationHelper", "members/br.com.galvidor.shelf.extra.utils.NotificationHelper", true, NotificationHelper.class);
    }

    /**
     * Returns the fully injected {@link NotificationHelper} instance.
     */
    @Override
    public NotificationHelper get() {
        // There are no dependencies, so plain construction is the whole injection.
        NotificationHelper result = new NotificationHelper();
        return result;
    }
}
