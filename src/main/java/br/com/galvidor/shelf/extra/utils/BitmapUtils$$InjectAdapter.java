package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link BitmapUtils}'s constructor.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {
  /**
   * Has no dependencies, so it only constructs.
   */
  public BitmapUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.BitmapUtils", "members/br.com.galvidor.shelf.extra.utils.BitmapUtils", true, BitmapUtils.class);
  }

  /**
   * Used internally to get the instance of the class we are binding.
   * Essentially this is a factory method for the class we are binding.
   */
  @Override
  public BitmapUtils get() {
    // A new instance each call. Singleton scoping is handled by the binding flag passed to super.
    BitmapUtils result = new BitmapUtils();
    return result;
  }
}
