/*
 * Answers the app's questions about sign in, access to products, offers, receipts, restricted
 * content and metered previews by sending XML requests to the entitlement endpoint through send
 * and keeping the answers in memory. Every request starts from createQueryParameters, which adds
 * the current auth token when there is one, so the token decides whose entitlements the server
 * reports. The token, the entitlement map and the project info are shared state: the token and map
 * are read and changed under _lock, while the project info and article preview are volatile fields
 * replaced whole. Changes are announced through three signals, always dispatched outside _lock.
 */
package br.com.galvidor.shelf.extra.entitlement;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.analytics.AnalyticsTracker;
import br.com.galvidor.shelf.extra.auth.AuthenticationProvider;
import br.com.galvidor.shelf.extra.configuration.SettingsService;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.purchasing.Receipt;
import br.com.galvidor.shelf.extra.signal.PropertyChange;
import br.com.galvidor.shelf.extra.signal.Signal;
import br.com.galvidor.shelf.extra.signal.SignalFactory;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;
import br.com.galvidor.shelf.extra.utils.HttpUtils;
import br.com.galvidor.shelf.extra.utils.NameValuePair;
import br.com.galvidor.shelf.extra.utils.PreferencesService;
import br.com.galvidor.shelf.extra.utils.concurrent.BackgroundExecutor;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Talks to the entitlement endpoint of the configuration service: sign in and the auth token,
 * entitlements, offers, purchase receipts, content visibility and metered article previews.
 * Entitlements are kept by product id. A product the server gave no access to is kept as a
 * non-entitlement (no access ticket, never persisted) until clearNonEntitlements, so the server is
 * not asked again for it each time.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider
{
  /**
   * Sent both as the Accept header and as the type of every POST body built in send.
   */
  protected static final MediaType CONTENT_TYPE_XML = MediaType.parse("application/xml");

  /**
   * Preferences key under which the auth token is stored, so a sign in survives restarts.
   */
  private static final String AUTH_TOKEN_KEY = "EntitlementAuthToken";

  @Inject
  HttpUtils _httpUtils;

  @Inject
  SettingsService _settingsService;

  @Inject
  DeviceUtils _deviceUtils;

  @Inject
  AnalyticsTracker _analyticsTracker;

  @Inject
  EntitlementParser _parser;

  @Inject
  DirectEntitlementService _directEntitlementService;

  @Inject
  PreferencesService _preferencesService;

  @Inject
  BackgroundExecutor _executor;

  /**
   * Listeners receive these through the getters below; each is created once in the constructor.
   */
  private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
  private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
  private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

  /**
   * Guards _entitlements and the auth token.
   */
  private final Object _lock = new Object();

  /**
   * Product id to entitlement or non-entitlement. Filled from the database on first use.
   */
  private Map<String, Entitlement> _entitlements = null;

  /**
   * Tells "not read from preferences yet" apart from a token that was read and is null, so
   * preferences are read at most once.
   */
  private boolean _authTokenLoaded = false;
  private String _authToken = null;

  /**
   * Offers by content element id, as last answered by the server.
   */
  private final Map<String, List<Offer>> _offers = new HashMap<String, List<Offer>>();

  /**
   * Null until the first successful refreshProjectInfo; _projectInfoRequested keeps getProjectInfo
   * from starting more than one background load at a time.
   */
  private volatile ProjectInfoResponse _projectInfo = null;
  private final AtomicBoolean _projectInfoRequested = new AtomicBoolean(false);

  /**
   * Null until loaded and again after every token change, since the quota belongs to the user.
   */
  private volatile ArticlePreviewResponse _articlePreview = null;

  @Inject
  public EntitlementService(SignalFactory signalFactory)
  {
    _changedSignal = signalFactory.createSignal();
    _entitlementsChangedSignal = signalFactory.createSignal();
    _previewsDepletedSignal = signalFactory.createSignal();
  }

  /*
   * Signals
   */

  /**
   * Dispatches "isAuthenticated", "authTokenChanged" and "hasAuthentication" changes.
   */
  @Override
  public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal()
  {
    return _changedSignal;
  }

  /**
   * Dispatches the product ids whose entitlement changed.
   */
  public Signal<List<String>> getEntitlementsChangedSignal()
  {
    return _entitlementsChangedSignal;
  }

  /**
   * Dispatches true when the metered previews of this period are used up.
   */
  public Signal<Boolean> getPreviewsDepletedSignal()
  {
    return _previewsDepletedSignal;
  }

  /*
   * Authentication
   */

  @Override
  public boolean isAuthenticated()
  {
    // Reading the token may load it from preferences on the first call.
    return getAssociatedToken() != null;
  }

  @Override
  public String getAssociatedToken()
  {
    // Same lock as the entitlement map, so setAuthToken can read and replace the token in one
    // step.
    synchronized (_lock)
    {
      if (!_authTokenLoaded)
      {
        _authToken = _preferencesService.getString(AUTH_TOKEN_KEY);
        _authTokenLoaded = true;
      }
      return _authToken;
    }
  }

  /**
   * Signs in with SignInWithCredentials on the sign in server named by the project info.
   */
  @Override
  public void authenticate(String username, String password, Object origin)
      throws IOException, EntitlementException
  {
    // Local copy, since the volatile field can be replaced by another thread between the checks.
    ProjectInfoResponse info = _projectInfo;
    if (info == null)
    {
      // Loads synchronously here, unlike getProjectInfo, because sign in needs the service URL
      // now.
      refreshProjectInfo();
      info = _projectInfo;
    }

    if (info == null || Strings.isNullOrEmpty(info.serviceUrl))
    {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "This project has no sign in service");
    }

    DirectEntitlementResponse response = _directEntitlementService.getToken(info.serviceUrl, username, password, _settingsService.getProjectId());

    // Success needs both a 200 and a non-empty token; a 200 without a token falls to the last
    // branch and is reported as invalid credentials.
    if (response.httpResponseCode == HttpURLConnection.HTTP_OK && !Strings.isNullOrEmpty(response.token))
    {
      setAuthToken(response.token, origin);
    }
    else if (response.httpResponseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)
    {
      // 5xx answers are reported as the service being down (true), any other failure as bad
      // credentials (false).
      throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "Sign in service answered " + response.httpResponseCode, true);
    }
    else
    {
      throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign in failed with " + response.httpResponseCode + " " + response.errorCode, false);
    }
  }

  /**
   * Tells the server to forget this device's sign in, then drops the token and every entitlement.
   */
  @Override
  public void logout()
  {
    String token = getAssociatedToken();
    if (token != null)
    {
      try
      {
        // An empty body makes send POST rather than GET.
        send("/signOut", createQueryParameters(token), "", new EntitlementResponse());
      }
      catch (IOException e)
      {
        // A failed request does not stop the local sign out below.
        DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Sign out request failed");
      }

      // Entitlements go first, so the entitlements signal is dispatched while the user still
      // counts as signed in, before the isAuthenticated change.
      removeAllEntitlements();
      setAuthToken(null, null);
    }
  }

  /**
   * Exchanges the current auth token for a fresh one. An unauthorized answer signs the user out.
   */
  public void refreshAuthToken() throws IOException
  {
    String token = getAssociatedToken();
    if (token == null)
    {
      return;
    }

    // Posts the current token; the answer carries its replacement.
    AuthTokenResponse response = send("/refreshToken", createQueryParameters(token), "", new AuthTokenResponse());
    if (response.httpResponseCode == HttpURLConnection.HTTP_OK && !Strings.isNullOrEmpty(response.authToken))
    {
      setAuthToken(response.authToken, null);
    }
    else if (response.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
    {
      // A refused token leaves the user signed out locally, the same steps as logout without the
      // server call.
      DpsLog.w(DpsLogCategory.ENTITLEMENT, "Auth token was refused; signing out");
      removeAllEntitlements();
      setAuthToken(null, null);
    }
    else
    {
      // Any other code, including -1 when the answer did not fill one in, keeps the current token
      // and reports the failure.
      throw new IOException("Refreshing the auth token failed with " + response.httpResponseCode);
    }
  }

  /**
   * Signs in with a token the server has to accept.
   */
  public void authenticateWithToken(String authToken) throws IOException, EntitlementException
  {
    // The given token is sent in place of the stored one, so the server checks the new token, not
    // the current sign in.
    AuthTokenResponse response = send("/refreshToken", createQueryParameters(authToken), "", new AuthTokenResponse());
    if (response.httpResponseCode == HttpURLConnection.HTTP_OK && !Strings.isNullOrEmpty(response.authToken))
    {
      setAuthToken(response.authToken, null);
    }
    else if (response.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED || response.httpResponseCode == HttpURLConnection.HTTP_FORBIDDEN)
    {
      throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Auth token was refused");
    }
    else if (response.httpResponseCode == HttpURLConnection.HTTP_OK)
    {
      // Reached only for a 200 whose answer had no token, as the first branch took every 200 with
      // one.
      throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "No auth token in the answer");
    }
    else
    {
      throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Auth token request failed with " + response.httpResponseCode);
    }
  }

  /**
   * Stores the token (null signs out), then dispatches the change outside the lock.
   */
  private void setAuthToken(String token, Object origin)
  {
    String oldToken;
    synchronized (_lock)
    {
      // The lock is reentrant, and reading through getAssociatedToken loads the stored value
      // first, so oldToken is the real previous token even before any read.
      oldToken = getAssociatedToken();
      _authToken = token;
      // Null is stored too, so a sign out also survives restarts.
      _preferencesService.setString(AUTH_TOKEN_KEY, token);
    }

    if (!Objects.equal(oldToken, token))
    {
      // The server may answer differently for the new user
      clearNonEntitlements();
      _articlePreview = null;

      // Example: null to "abc" dispatches isAuthenticated false to true; "abc" to "def" dispatches
      // authTokenChanged with both tokens.
      if ((oldToken == null) != (token == null))
      {
        _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", oldToken != null, token != null, origin));
      }
      else
      {
        _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged", oldToken, token, origin));
      }
    }
  }

  /*
   * Project info: how this project signs in
   */

  /**
   * Loads the project info, and takes the auth token the server holds for this device (set by
   * the web sign in).
   */
  public void refreshProjectInfo() throws IOException
  {
    // A GET (null body) that sends the current token when there is one, so the server can return a
    // token set by the web sign in.
    ProjectInfoResponse info = send("/projectInfo", createQueryParameters(getAssociatedToken()), null, new ProjectInfoResponse());
    if (info.httpResponseCode != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("Project info request failed with " + info.httpResponseCode);
    }

    // Taken from the previous info before it is replaced, to detect a change below.
    boolean hadAuthentication = hasAuthentication(_projectInfo);
    _projectInfo = info;
    // Marks the info as loaded, so a later getProjectInfo starts no background load.
    _projectInfoRequested.set(true);

    if (hadAuthentication != hasAuthentication(info))
    {
      // The new value is !hadAuthentication because the two values differ here.
      _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "hasAuthentication", hadAuthentication, !hadAuthentication, null));
    }

    // A missing or empty token in the answer keeps the current one; it does not sign the user out.
    if (!Strings.isNullOrEmpty(info.authToken))
    {
      setAuthToken(info.authToken, null);
    }
  }

  /**
   * Returns the project info known so far. The first call starts loading it in the background.
   */
  private ProjectInfoResponse getProjectInfo()
  {
    // compareAndSet lets only one caller start the load; the others get the current value.
    if (_projectInfo == null && _projectInfoRequested.compareAndSet(false, true))
    {
      _executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            refreshProjectInfo();
          }
          catch (IOException e)
          {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Project info refresh failed");
            // The next call tries again
            _projectInfoRequested.set(false);
          }
        }
      });
    }
    // Null until the background load finishes, so callers below treat null as no sign in and no
    // URLs.
    return _projectInfo;
  }

  private static boolean hasAuthentication(ProjectInfoResponse info)
  {
    // Example: "native" or "web" is true; "none", null or a missing info is false.
    return info != null && ("native".equals(info.authenticationType) || "web".equals(info.authenticationType));
  }

  @Override
  public boolean hasAuthentication()
  {
    return hasAuthentication(getProjectInfo());
  }

  @Override
  public boolean isAuthenticationUsingWebView()
  {
    ProjectInfoResponse info = getProjectInfo();
    return info != null && "web".equals(info.authenticationType);
  }

  public String getWebAuthenticationBaseURL()
  {
    ProjectInfoResponse info = getProjectInfo();
    return info != null ? info.webAuthenticationUrl : null;
  }

  public String getForgotPasswordUrl()
  {
    ProjectInfoResponse info = getProjectInfo();
    return info != null ? info.forgotPasswordUrl : null;
  }

  public String getCreateAccountUrl()
  {
    ProjectInfoResponse info = getProjectInfo();
    return info != null ? info.createAccountUrl : null;
  }

  public String getBundleId()
  {
    return _deviceUtils.getApplicationId();
  }

  /*
   * Entitlements
   */

  public Entitlement getExistingEntitlement(List<String> productIds)
  {
    // Expired entitlements are not returned.
    return getExistingEntitlement(productIds, false);
  }

  /**
   * Returns a valid entitlement for one of the products if there is one, else a non-entitlement
   * for one of them, else null. An expired entitlement counts only if accepted.
   */
  public Entitlement getExistingEntitlement(List<String> productIds, boolean acceptExpiredEntitlements)
  {
    // The first valid entitlement in productIds order is returned at once; otherwise the first
    // non-entitlement found is kept. Example: for [A, B] with A a non-entitlement and B expired,
    // the result is A's non-entitlement unless expired ones are accepted.
    Entitlement result = null;
    synchronized (_lock)
    {
      Map<String, Entitlement> entitlements = getEntitlements();
      for (String productId : productIds)
      {
        Entitlement entitlement = entitlements.get(productId);
        if (entitlement != null)
        {
          if (entitlement.isEntitlement())
          {
            if (acceptExpiredEntitlements || !entitlement.isExpired())
            {
              return entitlement;
            }
          }
          else if (result == null)
          {
            result = entitlement;
          }
        }
      }
    }
    return result;
  }

  /**
   * Must be called with _lock held. After a database error the map stays empty and non-null, so
   * loading is not tried again.
   */
  private Map<String, Entitlement> getEntitlements()
  {
    if (_entitlements == null)
    {
      _entitlements = new HashMap<String, Entitlement>();
      try
      {
        for (Entitlement entitlement : Entitlement.getDao().queryForAll())
        {
          _entitlements.put(entitlement.getProductId(), entitlement);
        }
      }
      catch (SQLException e)
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unable to load entitlements");
      }
    }
    return _entitlements;
  }

  /**
   * Asks the server which of the products the user (or this device) is entitled to. Products the
   * server does not answer with an access ticket become non-entitlements.
   */
  public void refreshEntitlements(List<String> productIds) throws IOException
  {
    // No request for an empty or null list; the map and signals are left as they are.
    if (productIds == null || productIds.isEmpty())
    {
      return;
    }

    List<NameValuePair> params = createQueryParameters(getAssociatedToken());
    for (String productId : productIds)
    {
      // Each product is a separate productId parameter with the same name.
      params.add(new NameValuePair("productId", productId));
    }

    EntitlementDetailsResponse response = send("/entitlements", params, null, new EntitlementDetailsResponse());
    if (response.httpResponseCode != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("Entitlement request failed with " + response.httpResponseCode);
    }

    // Descriptors without an access ticket, or for products not asked for, are ignored, so those
    // products become non-entitlements below.
    Map<String, EntitlementDescriptor> granted = new HashMap<String, EntitlementDescriptor>();
    for (EntitlementDescriptor descriptor : response.entitlements)
    {
      if (descriptor.accessTicket != null && productIds.contains(descriptor.productId))
      {
        granted.put(descriptor.productId, descriptor);
      }
    }

    List<String> changed = new ArrayList<String>();
    synchronized (_lock)
    {
      Map<String, Entitlement> entitlements = getEntitlements();
      for (String productId : productIds)
      {
        Entitlement old = entitlements.get(productId);
        Entitlement entitlement;
        EntitlementDescriptor descriptor = granted.get(productId);
        if (descriptor != null)
        {
          // Granted entitlements are stored in the database and so survive restarts.
          entitlement = new Entitlement(descriptor);
          entitlement.postConstruct();
          entitlement.persist();
        }
        else
        {
          // A non-entitlement has only the product id and stays in memory.
          EntitlementDescriptor none = new EntitlementDescriptor();
          none.productId = productId;
          entitlement = new Entitlement(none);
          // The old entry is unpersisted whether it was a stored entitlement or an in-memory
          // non-entitlement.
          if (old != null)
          {
            // The server no longer gives access
            old.unpersist();
          }
        }
        // Every requested product gets an entry, so getExistingEntitlement finds an answer for
        // each without asking the server again.
        entitlements.put(productId, entitlement);

        // A product with no earlier entry counts as changed only if access was granted; otherwise
        // any difference counts. Example: none to non-entitlement is not a change; entitlement to
        // non-entitlement is.
        if (old == null ? entitlement.isEntitlement() : !old.equals(entitlement))
        {
          changed.add(productId);
        }
      }
    }

    if (!changed.isEmpty())
    {
      _entitlementsChangedSignal.dispatch(changed);
    }

    // Metered previews matter only for content without an entitlement
    if (granted.size() < productIds.size())
    {
      // Runs when at least one requested product got no access ticket, and its failure does not
      // fail the entitlement refresh.
      try
      {
        refreshArticlePreview();
      }
      catch (IOException e)
      {
        DpsLog.e(DpsLogCategory.METERING, e, "Article preview refresh failed");
      }
    }
  }

  /**
   * Drops the non-entitlements, so the server is asked again for those products.
   */
  public void clearNonEntitlements()
  {
    // Only non-entitlements are dropped; granted entitlements stay in memory and in the database.
    synchronized (_lock)
    {
      if (_entitlements != null)
      {
        Iterator<Entitlement> it = _entitlements.values().iterator();
        while (it.hasNext())
        {
          if (!it.next().isEntitlement())
          {
            it.remove();
          }
        }
      }
    }
  }

  private void removeAllEntitlements()
  {
    // Collected under the lock and dispatched after it, so listeners never run while _lock is
    // held.
    List<String> removed = new ArrayList<String>();
    synchronized (_lock)
    {
      for (Entitlement entitlement : getEntitlements().values())
      {
        if (entitlement.isEntitlement())
        {
          removed.add(entitlement.getProductId());
          // Only granted entitlements are unpersisted, as non-entitlements are never stored.
          entitlement.unpersist();
        }
      }
      // getEntitlements above made the map non-null, so clearing it here is safe to call.
      _entitlements.clear();
    }

    if (!removed.isEmpty())
    {
      _entitlementsChangedSignal.dispatch(removed);
    }
  }

  /*
   * Offers and purchases
   */

  public void refreshOffers(ContentElement<?> element) throws IOException
  {
    // Sends every product id of the element, and the current token when there is one.
    List<NameValuePair> params = createQueryParameters(getAssociatedToken());
    for (String productId : element.getProductIds())
    {
      params.add(new NameValuePair("productId", productId));
    }

    OffersResponse response = send("/offers", params, null, new OffersResponse());
    if (response.httpResponseCode != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("Offers request failed with " + response.httpResponseCode);
    }

    synchronized (_offers)
    {
      // Replaces any earlier list for the element; a failed request leaves the old list.
      _offers.put(element.getId(), response.offers);
    }
  }

  /**
   * The offers from the last refreshOffers for the element, or null.
   */
  public List<Offer> getExistingOffers(ContentElement<?> element)
  {
    synchronized (_offers)
    {
      return _offers.get(element.getId());
    }
  }

  /**
   * Hands a store receipt to the server, which grants the entitlement if it verifies it.
   */
  public void addReceipt(Receipt receipt) throws IOException, EntitlementException
  {
    // POSTs the receipt as XML built by the parser.
    EntitlementResponse response = send("/receipt", createQueryParameters(getAssociatedToken()), _parser.createReceiptPayload(receipt), new EntitlementResponse());

    // -1 means the answer did not fill in a code. It and 5xx are treated as network failures;
    // other non-200 codes mean the server refused the receipt.
    if (response.httpResponseCode == -1 || response.httpResponseCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)
    {
      throw new IOException("Receipt request failed with " + response.httpResponseCode);
    }
    else if (response.httpResponseCode != HttpURLConnection.HTTP_OK)
    {
      throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "Receipt was refused: " + response.errorCode);
    }
  }

  /*
   * Content visibility
   */

  /**
   * Asks which restricted content the user may see. Restricted content the answer leaves out is
   * not visible. Returns null if nothing is restricted.
   */
  public ContentVisibilityResponse getContentVisibility(HashMap<String, String> restrictedContent) throws IOException
  {
    if (restrictedContent == null)
    {
      return null;
    }

    // POSTs the restricted content, serialized by the parser, together with the token.
    ContentVisibilityResponse response = send("/contentVisibility", createQueryParameters(getAssociatedToken()),
        _parser.createContentVisibilityPayload(restrictedContent), new ContentVisibilityResponse());
    if (response.httpResponseCode != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("Content visibility request failed with " + response.httpResponseCode);
    }

    // Example: restricted {a, b} with an answer only about a gives b the value false.
    for (String entityId : restrictedContent.keySet())
    {
      if (!response.contentVisibilityMap.containsKey(entityId))
      {
        response.contentVisibilityMap.put(entityId, false);
      }
    }

    return response;
  }

  /*
   * Metered previews
   */

  public void refreshArticlePreview() throws IOException
  {
    // A GET; the answer replaces the cached preview state only on a 200.
    ArticlePreviewResponse response = send("/articlePreview", createQueryParameters(getAssociatedToken()), null, new ArticlePreviewResponse());
    if (response.httpResponseCode != HttpURLConnection.HTTP_OK)
    {
      throw new IOException("Article preview request failed with " + response.httpResponseCode);
    }
    _articlePreview = response;
  }

  /**
   * An article can be previewed while previews remain in this period, or if it was already
   * counted in this period.
   */
  public boolean canPreview(Article article)
  {
    ArticlePreviewResponse preview = _articlePreview;
    // Example: with remainingPreviews 0, an article already counted in this period can still be
    // opened; with previews disabled nothing can.
    return preview != null && preview.enabled && (preview.remainingPreviews > 0 || hasConsumedPreview(preview, article));
  }

  private boolean hasConsumedPreview(ArticlePreviewResponse preview, Article article)
  {
    // The trailing colon keeps article "a1" from matching an entry for "a10".
    String prefix = _settingsService.getProjectId() + ":" + article.getEntityId() + ":";
    for (String entry : preview.consumedPreviews)
    {
      if (entry.startsWith(prefix))
      {
        return true;
      }
    }
    return false;
  }

  public boolean shouldShowMeteringToast()
  {
    ArticlePreviewResponse preview = _articlePreview;
    // Shown whenever metering is on, even with previews left.
    return preview != null && preview.enabled;
  }

  /**
   * Counts the article against the preview quota once it has been read long enough.
   */
  public void registerArticleViewed(Article article)
  {
    try
    {
      List<NameValuePair> params = createQueryParameters(getAssociatedToken());
      params.add(new NameValuePair("articleId", article.getEntityId()));

      // The empty body turns the same path into a POST that records the articleId.
      ArticlePreviewResponse response = send("/articlePreview", params, "", new ArticlePreviewResponse());
      if (response.httpResponseCode == HttpURLConnection.HTTP_OK)
      {
        _articlePreview = response;
        // Dispatches true when metering is off or no previews are left, else false.
        _previewsDepletedSignal.dispatch(!response.enabled || response.remainingPreviews <= 0);
      }
      else
      {
        DpsLog.e(DpsLogCategory.METERING, "Registering a viewed article failed with %d", response.httpResponseCode);
      }
    }
    catch (IOException e)
    {
      DpsLog.e(DpsLogCategory.METERING, e, "Registering a viewed article failed");
    }
  }

  /*
   * Requests
   */

  private List<NameValuePair> createQueryParameters(String authToken)
  {
    // Every request carries the project id, app version and device id; the token is added only
    // when there is one.
    List<NameValuePair> params = new ArrayList<NameValuePair>();
    params.add(new NameValuePair("appId", _settingsService.getProjectId()));
    params.add(new NameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
    params.add(new NameValuePair("uuid", _analyticsTracker.getDeviceId()));
    if (authToken != null)
    {
      params.add(new NameValuePair("authToken", authToken));
    }
    return params;
  }

  /**
   * GETs (xmlBody null) or POSTs {entitlement}{path}?{params} and parses the answer into response.
   * A non-2xx HTTP status is put into the response's httpResponseCode.
   */
  private <T extends EntitlementResponse> T send(String path, List<NameValuePair> params, String xmlBody, T response)
      throws IOException
  {
    // Without a configured endpoint no request is made and every caller gets this IOException.
    String endpoint = _settingsService.getEntitlementEndpoint();
    if (Strings.isNullOrEmpty(endpoint))
    {
      throw new IOException("The app has no entitlement endpoint");
    }

    // The query string is always added, so path ends with "?" followed by the encoded parameters.
    Request.Builder builder = _httpUtils.createRequestBuilder()
        .url(endpoint + path + "?" + _httpUtils.encodeUrlParameters(params))
        .addHeader("Accept", CONTENT_TYPE_XML.toString());
    // Null means GET; any non-null body, even "", makes a POST.
    if (xmlBody != null)
    {
      builder.post(RequestBody.create(CONTENT_TYPE_XML, xmlBody));
    }

    // Runs synchronously on the calling thread; connection errors reach the caller as IOException.
    Response okResponse = _httpUtils.getHttpClient().newCall(builder.build()).execute();
    ResponseBody body = okResponse.body();
    try
    {
      // On a 2xx the parser fills the response, including httpResponseCode; if it does not, the
      // code stays -1.
      if (okResponse.isSuccessful())
      {
        _parser.parseResponse(body.byteStream(), response);
      }
      else
      {
        DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received for %s", okResponse.code(), path);
        // Non-2xx statuses are not thrown but returned in the response, so callers decide by the
        // code.
        response.httpResponseCode = okResponse.code();
      }
    }
    finally
    {
      // Closing the body returns the connection to the client on both paths; a close error is
      // ignored.
      if (body != null)
        try { body.close(); } catch (IOException e) { }
    }

    return response;
  }
}
