/*
 * Cordova web view contract extended with the pause, resume, load, unload, layout and
 * scroll-listener calls that DpsAbstractWebView makes on its view.
 */
package br.com.galvidor.shelf.extra.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

public interface DpsCordovaWebView extends CordovaWebView
{
  void onResume();
  void onPause();

  void setLayoutParams(ViewGroup.LayoutParams layoutParams);
  public boolean loadContent(String url);
  DpsSystemWebViewClient getWebViewClient();

  void unloadContent();

  void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener);

  void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener);
}
