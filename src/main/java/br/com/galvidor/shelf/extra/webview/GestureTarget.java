/*
 * Enumerates three gesture targets: WEBVIEW, CENTRAL and UNKNOWN.
 */
package br.com.galvidor.shelf.extra.webview;

public enum GestureTarget {
    WEBVIEW, CENTRAL, UNKNOWN
}
