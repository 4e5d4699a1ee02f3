/*
 * An injectable singleton with an empty no-argument constructor that holds no state.
 */
package br.com.galvidor.shelf.extra.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils {
  @Inject
  public PersistenceUtils() {
  }
}
