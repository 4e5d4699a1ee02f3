/*
 * An injectable singleton with no state or methods beyond its constructor.
 */
package br.com.galvidor.shelf.extra.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TimeUtils {
    @Inject
    public TimeUtils() {}
}
