/*
 * Callback for a web page finishing its load, used to trigger appear events.
 */
package br.com.galvidor.shelf.extra.content.delegates;

public interface IHtmlLifecycle {

    void onPageFinished();

}
