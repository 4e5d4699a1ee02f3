package br.com.galvidor.shelf.extra.model.enums;

/**
 * Store the application sells through, from the Marketplace setting.
 */
public enum Marketplace {
    GOOGLE,
    /**
     * NONE stands for selling through no store.
     */
    NONE
}
