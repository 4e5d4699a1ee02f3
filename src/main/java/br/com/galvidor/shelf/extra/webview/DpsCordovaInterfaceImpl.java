/*
 * Adapts Cordova's interface implementation so activity launches go through DpsActivity, which is
 * taken from the web view context. A plugin's result callback is registered before the launch and
 * cleared if the launch throws. Without an explicit thread pool, each instance creates its own
 * cached thread pool.
 */
package br.com.galvidor.shelf.extra.webview;

import android.content.Intent;

import br.com.galvidor.shelf.extra.utils.DpsActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;

public class DpsCordovaInterfaceImpl extends CordovaInterfaceImpl
{
  private final DpsActivity _dpsActivity;

  public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext)
  {
    this(dpsWebViewContext, Executors.newCachedThreadPool());
  }

  public DpsCordovaInterfaceImpl(DpsWebViewContext dpsWebViewContext, ExecutorService threadPool)
  {
    super(dpsWebViewContext.getDpsActivity(), threadPool);
    _dpsActivity = dpsWebViewContext.getDpsActivity();
  }

  @Override
  public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode)
  {
    setActivityResultCallback(command);
    try
    {
      // Start the activity through the DpsActivity
      _dpsActivity.startActivityForResult(this, intent, requestCode, null);
    }
    catch (RuntimeException e)
    {
      // Clearing the callback stops a later activity result from reaching a plugin whose launch
      // failed; the exception still propagates to the caller.
      activityResultCallback = null;
      throw e;
    }
  }

  @Override
  public Object onMessage(String id, Object data)
  {
    // Returns null for every message.
    return null;
  }
}
