/*
 * Two callbacks signalling entry to and exit from the immediate screen.
 */
package br.com.galvidor.shelf.extra.content;

public interface OnImmediateScreenChangeListener {

    void onImmediateScreenEnter();
    void onImmediateScreenExit();
}
