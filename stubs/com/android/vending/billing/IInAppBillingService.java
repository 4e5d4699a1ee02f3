// Stand-in for the Google Play in-app billing service (IInAppBillingService), which is not available here.
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Only what GooglePurchasingService calls. It answers unpaid: billing is supported, nothing is
 * owned, and a purchase request is answered "user cancelled" (RESPONSE_CODE 1) without a purchase
 * screen. Only a test's own call to {@link Stub#setTestAnswers} changes these answers; with OK (0)
 * the answer holds the purchase screen (BUY_INTENT), whose intent carries the result that screen
 * gives back for the test to return as the activity result.
 */
public interface IInAppBillingService extends IInterface
{
  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

  abstract class Stub extends Binder implements IInAppBillingService
  {
    private static int _buyResponseCode = 1;
    private static List<String> _ownedSkus = new ArrayList<String>();
    private static List<String> _ownedPurchaseData = new ArrayList<String>();
    private static List<String> _ownedSignatures = new ArrayList<String>();

    /**
     * For tests only: the RESPONSE_CODE of purchase requests (e.g. 7, item already owned; 0, the
     * purchase screen) and the purchases the account owns (three lists of the same length), which
     * with 0 are also what the purchase screen of a listed SKU gives back. The answers stay until
     * the next call; (1, empty lists) restores the unpaid answers.
     */
    public static synchronized void setTestAnswers(int buyResponseCode, List<String> ownedSkus, List<String> ownedPurchaseData, List<String> ownedSignatures)
    {
      _buyResponseCode = buyResponseCode;
      _ownedSkus = new ArrayList<String>(ownedSkus);
      _ownedPurchaseData = new ArrayList<String>(ownedPurchaseData);
      _ownedSignatures = new ArrayList<String>(ownedSignatures);
    }

    /**
     * Whatever binder the bind delivered, the answers come from this stand-in.
     */
    public static IInAppBillingService asInterface(IBinder binder)
    {
      return new StandIn();
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    private static class StandIn extends Stub
    {
      @Override
      public int isBillingSupported(int apiVersion, String packageName, String type)
      {
        // Always 0 for any API version and type; Play answers 3 where billing is unsupported.
        return 0;
      }

      @Override
      public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
      {
        Bundle bundle = new Bundle();
        synchronized (Stub.class)
        {
          bundle.putInt("RESPONSE_CODE", _buyResponseCode);
          if (_buyResponseCode == 0)
          {
            // The screen's result: the listed purchase of the SKU, or "user cancelled" for another SKU
            int purchase = _ownedSkus.indexOf(sku);
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("RESPONSE_CODE", purchase >= 0 ? 0 : 1);
            if (purchase >= 0)
            {
              screen.putExtra("INAPP_PURCHASE_DATA", _ownedPurchaseData.get(purchase)).putExtra("INAPP_DATA_SIGNATURE", _ownedSignatures.get(purchase));
            }
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(ActivityThread.currentApplication(), 0, screen, PendingIntent.FLAG_IMMUTABLE));
          }
        }
        return bundle;
      }

      @Override
      public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      {
        Bundle bundle = new Bundle();
        // Ignores type and continuationToken: every owned item comes in one answer with no
        // INAPP_CONTINUATION_TOKEN, where Play pages them per type.
        bundle.putInt("RESPONSE_CODE", 0);
        synchronized (Stub.class)
        {
          bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(_ownedSkus));
          bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(_ownedPurchaseData));
          bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(_ownedSignatures));
        }
        return bundle;
      }
    }
  }
}
