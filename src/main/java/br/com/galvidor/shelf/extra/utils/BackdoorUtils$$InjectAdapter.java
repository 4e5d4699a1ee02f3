package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link BackdoorUtils}'s constructor.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {
  /**
   * Has no dependencies, so there are no attach or getDependencies overrides.
   */
  public BackdoorUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.BackdoorUtils", "members/br.com.galvidor.shelf.extra.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  /**
   * Used internally to get the instance of the class we are binding.
   * Essentially this is a factory method for the class we are binding.
   */
  @Override
  public BackdoorUtils get() {
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }
}
