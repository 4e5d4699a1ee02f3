/*
 * Supplies TimeUtils to Dagger's object graph by calling its no-argument constructor; with no
 * dependencies, it needs no attach step or member injection.
 */
package br.com.galvidor.shelf.extra.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {
  public TimeUtils$$InjectAdapter() {
    super("br.com.galvidor.shelf.extra.utils.TimeUtils", "members/br.com.galvidor.shelf.extra.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override
  public TimeUtils get() {
    TimeUtils result = new TimeUtils();
    return result;
  }
}
