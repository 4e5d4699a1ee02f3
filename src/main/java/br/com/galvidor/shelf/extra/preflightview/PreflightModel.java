/*
 * Keeps the cached list of master accounts, each with its publications, that decides which
 * publications the user may preview, and announces each refresh through a signal. The constructor
 * needs the static signal factory already injected, then injects its own fields and loads the
 * stored accounts from the entity factory. refreshAccounts fetches permissions on the background
 * executor, filters and sorts each account's publications, stores them through setAccounts and
 * then dispatches the cached list. isPublicationViewPermitted reads that cache.
 * showRevokeAccessPrompt shows a dialog whose button clears the saved publication choice and moves
 * to login or the drawer.
 */
package br.com.galvidor.shelf.extra.preflightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.factory.EntityFactory;
import br.com.galvidor.shelf.extra.model.preflight.MasterAccount;
import br.com.galvidor.shelf.extra.model.preflight.PreflightPublication;
import br.com.galvidor.shelf.extra.persistence.PersistenceManager;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.AmasParser;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthIdentityManagementService;
import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dagger keeps one instance per graph, so every screen shares the same cache, flag and signal.
 */
@Singleton
public class PreflightModel {
    /**
     * Filled by the graph's static injection; it must be set before any instance is built, because
     * the constructor calls createSignal on it.
     */
    @Inject static SignalFactory _signalFactory;

    @Inject BackgroundExecutor _executor;
    @Inject HttpUtils _httpUtils;
    @Inject AmasParser _amasParser;
    @Inject SettingsService _settingsService;
    @Inject EntityFactory _entityFactory;
    @Inject PersistenceManager _persistenceManager;
    @Inject PreferencesService _preferencesService;

    /**
     * Null after clearAccounts, after a 404 response or when the parser returns null, so readers
     * must handle null as well as empty.
     */
    private List<MasterAccount> _accounts = null;
    /**
     * Set while a permissions request is running and reset in the task's finally block, so a
     * failed request does not block later refreshes.
     */
    private final AtomicBoolean _hasCalledForAmasPermission = new AtomicBoolean(false);
    private SignalFactory.SignalImpl<List<MasterAccount>> _accountsListRefreshed = null;

    /**
     * The dialog and the activity it was built for are kept so that repeated prompts from the same
     * activity reuse one dialog.
     */
    private AlertDialog _alertDialog = null;
    private Activity _activity = null;

    public PreflightModel() {
        // Must run first, since the next two lines need the injected _entityFactory and the static
        // _signalFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _accountsListRefreshed = _signalFactory.createSignal();
        _accounts = _entityFactory.getPreflightMasterAccounts();
    }

    public SignalFactory.SignalImpl<List<MasterAccount>> getAccountListRefreshedSignal() {
        return _accountsListRefreshed;
    }

    public List<MasterAccount> getAccounts() {
        // Returns the cached list itself, not a copy, and it may be null.
        return _accounts;
    }

    /**
     * Refresh the accounts that this user has access to. Parses the response and, if the call
     * is successful, updates the database. The current accounts are then dispatched to any
     * registered listeners.
     */
    public void refreshAccounts () {
        // Only the caller that switches the flag from false to true starts a request; a call made
        // while one is running returns at once and dispatches nothing.
        if (_hasCalledForAmasPermission.compareAndSet(false, true)) {
            final AdobeAuthIdentityManagementService ims =
                    AdobeAuthIdentityManagementService.getSharedInstance();
            // The token is read on the calling thread and captured by the background task.
            final String token = ims.getAccessToken();

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Make the authorized request
                        Request.Builder requestBuilder =
                                _httpUtils.createRequestBuilder().url(_settingsService.getAuthEndpoint() + "/permissions")
                                        .addHeader("Authorization", "Bearer " + token)
                                        .addHeader("x-dps-api-key", "YOUR_DPS_API_KEY");

                        Call call = _httpUtils.getHttpClient().newCall(requestBuilder.build());

                        ResponseBody body = null;
                        try {
                            // Blocks the executor thread until the response arrives or an
                            // IOException is thrown.
                            Response response = call.execute();
                            body = response.body();

                            if (response.isSuccessful()) {
                                ArrayList<MasterAccount> accounts = _amasParser.parsePermissionResponse(body.byteStream());

                                if(accounts != null) {
                                    for(MasterAccount account : accounts ) {
                                        // Sorting is done in place, so the account's own
                                        // publication list is reordered.
                                        List<PreflightPublication> publications = account.getPublications();

                                        // sort publications
                                        Collections.sort(publications);

                                        // drop publications without any producer permission
                                        if(!account.getPermissions().contains("master_admin")) {
                                            // Accounts holding master_admin keep every
                                            // publication. Otherwise a publication survives only
                                            // if it shares at least one permission with this list;
                                            // for example, one with only producer_preview stays,
                                            // while one with none of these is removed.
                                            List<String> editPermissions = Arrays.asList("producer_content_add",
                                                    "producer_content_delete",
                                                    "producer_content_view",
                                                    "producer_content_publish",
                                                    "producer_preview",
                                                    "producer_layout_add",
                                                    "producer_layout_delete",
                                                    "producer_layout_view",
                                                    "producer_layout_publish");

                                            // Removal goes through the iterator because removing
                                            // during a for-each loop would throw
                                            // ConcurrentModificationException.
                                            Iterator<PreflightPublication> iterator = publications.iterator();
                                            while(iterator.hasNext()) {
                                                PreflightPublication pub = iterator.next();
                                                if(Collections.disjoint(pub.getPermissions(), editPermissions)) {
                                                    iterator.remove();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Also reached with a null result from the parser, which clears
                                // the stored table and the cache.
                                setAccounts(accounts);
                            } else {
                                // Only a 404 clears the accounts; other error codes keep the
                                // previous list and are just logged.
                                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND){
                                    setAccounts(null);
                                }
                                DpsLog.e(DpsLogCategory.PREFLIGHT, "Unsuccessful response code %s from AMAS", response.code());
                            }
                        } finally {
                            // Closes the body on every path, including when parsing throws; a
                            // failure to close is ignored.
                            if (body != null) {
                                try {
                                    body.close();
                                } catch (IOException e) {
                                    // Ignore
                                }
                            }
                        }
                    } catch (IOException e) {
                        // Covers a failed call or a failed read; the cached accounts stay as they
                        // were.
                        DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Failed to make AMAS call");
                    } finally {
                        // Runs after success, error code or exception alike, so listeners hear
                        // after every started refresh, on the executor thread, possibly with an
                        // unchanged or null list.
                        _accountsListRefreshed.dispatch(_accounts);
                        // Cleared after the dispatch, so a refresh requested by a listener during
                        // dispatch is ignored.
                        _hasCalledForAmasPermission.set(false);
                    }
                }
            });
        }
    }

    public boolean isPublicationViewPermitted(String publicationId) {
        boolean isPermitted = false;

        // A null id, or a null or empty cache, gives false without searching.
        if(publicationId != null && _accounts != null && !_accounts.isEmpty()) {
            for(MasterAccount account : _accounts) {
                List<PreflightPublication> pubs = account.getPublications();

                if(!pubs.isEmpty()) {
                    for (PreflightPublication pub : pubs) {
                        if(pub.getId().equals(publicationId)) {
                            isPermitted = true;
                            break;
                        }
                    }

                    // Stops the outer loop as soon as any account holds the publication.
                    if(isPermitted) {
                        break;
                    }
                }
            }
        }
        return isPermitted;
    }

    public void showRevokeAccessPrompt(Activity activity) {
        // The dialog is rebuilt when none exists yet or when a different activity asks; the same
        // activity with a hidden dialog only shows it again.
        if(_alertDialog == null || !Objects.equals(_activity, activity)) {
            _activity = activity;

            AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
            builder.setTitle(activity.getResources().getString(R.string.preflight_access_removed_title));
            builder.setMessage(activity.getResources().getString(R.string.preflight_access_removed_body));

            builder.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the saved publication and orientation keys, which match the extra
                    // names used when opening the collection.
                    _preferencesService.setString("PreflightOrientation", null);
                    _preferencesService.setString("PreflightPublication", null);

                    // Navigation goes from the activity stored when the dialog was built, not from
                    // a later caller.
                    if (!AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
                        PreflightNavigator.goToLoginActivity(_activity);
                    } else {
                        PreflightNavigator.goToDrawerActivity(_activity);
                    }
                }
            });

            // The dialog cannot be dismissed by back or outside touch, so the user must press OK.
            builder.setCancelable(false);
            _alertDialog = builder.show();
        } else if(!_alertDialog.isShowing()) {
            _alertDialog.show();
        }
    }

    public void clearAccounts() {
        // Goes through setAccounts, so the stored table is emptied as well as the cache.
        setAccounts(null);
    }

    /**
     * Clears the MasterAccount table if it exists, then calls backgroundPersist on each new
     * account, then replaces the cache. A failure while clearing is logged, but the new accounts
     * are still persisted and cached.
     */
    private void setAccounts(List<MasterAccount> accounts) {
        try {
            if(MasterAccount.getDao().isTableExists()) {
                _persistenceManager.clearTable(MasterAccount.class);
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREFLIGHT, e, "Error clearing MasterAccount table");
        }

        if(accounts != null) {
            for (MasterAccount account : accounts ) {
                account.backgroundPersist();
            }
        }

        _accounts = accounts;
    }
}
