package br.com.galvidor.shelf.extra.utils;

/**
 * Something that can tell whether a modification key allows changing its state.
 */
public interface KeyValidator {
    boolean validateKey(ModificationKey key);
}
