/*
 * Static helpers that turn strings into Android Uri values, resolve relative paths against a base,
 * classify file and web schemes, join path strings and look up MIME types by extension. handleUri
 * ties them together. It either starts the in-app browser activity with the link and related ids
 * as extras, or hands the URI to ExternalIntentHandler. For dynamic content, that URI is first
 * rewritten through SharedResourceUtils. Both helpers are static fields filled by Dagger's static
 * injection, so the external branch of handleUri needs that injection to have run.
 */
package br.com.galvidor.shelf.extra.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import br.com.galvidor.shelf.extra.InAppBrowserActivity;
import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.DynamicBanner;
import br.com.galvidor.shelf.extra.model.DynamicContent;
import br.com.galvidor.shelf.extra.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

public final class UriUtils {
	@Inject
	static SharedResourceUtils _sharedResourceUtils;
	@Inject
	static ExternalIntentHandler _externalIntentHandler;

	@Inject
	public UriUtils() {
	}

	public static Uri stringToAndroidUri(String uri) {
		return Uri.parse(uri);
	}

	public static Uri resolveUri(Uri basePath, String path) {
		Uri result = stringToAndroidUri(path);

		if (!result.isAbsolute()) {

			Uri.Builder builder = basePath.buildUpon();
			builder.appendEncodedPath(result.getEncodedPath());
			String fragment = result.getEncodedFragment();

			// The base must carry a scheme, since its scheme is compared directly.
			if (basePath.getScheme().equalsIgnoreCase("file")
					&& (fragment == null || !path
							.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
				result = Uri.withAppendedPath(basePath, path);
			} else {
				if (fragment != null) {
					builder.encodedFragment(fragment);
				}
				String encodedQuery = result.getEncodedQuery();

				if (encodedQuery != null) {
					builder.encodedQuery(result.getEncodedQuery());
				}
				result = builder.build();
			}
		}
		return result;
	}

	/**
	 * Converts an absolute file URI to a {@link File} object. Throws if the
	 * given URI is relative or is not a file schemed URI.
	 * 
	 * @throws NullPointerException
	 *             if the given URI is null
	 * @throws IllegalArgumentException
	 *             if the give URI is relative or not a file schemed URI
	 */
	public static File fileFromUri(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("URI must not be null.");
		} else if (uri.isRelative() || !isFileUri(uri)) {
			throw new IllegalArgumentException(
					"The URI must be an absolute file URI.");
		}
		return new File(uri.getPath());
	}

	public static boolean isFileUri(Uri uri) {
		String scheme = uri.getScheme();
		boolean isFileScheme = "file".equalsIgnoreCase(scheme);
		return isFileScheme;
	}

	public static boolean isHttpUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	/**
	 * File URIs count only if the file exists, and http or https only while networkUtils reports
	 * online. Any other scheme always counts. fileFromUri cannot throw here, because a file scheme
	 * makes the URI absolute.
	 */
	public static boolean isResolvableUri(Uri resolved,
			NetworkUtils networkUtils) {
		return (isFileUri(resolved) && fileFromUri(resolved).exists())
				|| (!isFileUri(resolved) && (!isHttpUri(resolved) || networkUtils
						.isOnline()));
	}

	/**
	 * Keeps exactly one slash at the seam and touches nothing else. For example, "a/"+"b",
	 * "a"+"/b", "a/"+"/b" and "a"+"b" all give "a/b". Null parts throw.
	 */
	public static String combinePathParts(String left, String right) {
		String result;
		if ((left.endsWith("/") && !right.startsWith("/"))
				|| (!left.endsWith("/") && right.startsWith("/"))) {
			result = left + right;
		} else if (left.endsWith("/") && right.startsWith("/")) {
			result = left + right.substring(1);
		} else {
			result = left + "/" + right;
		}
		return result;
	}

	/**
	 * Goes only by the extension found in the URI text, not by the content. The result is null
	 * when no MIME type is known for it.
	 */
	public static String getMimeType(Uri uri) {
		String mimeType = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
		if (extension != null) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					extension);
		}
		return mimeType;
	}

	public static void handleUri(ContentElement element,
			Map<String, SharedResource> sharedResources, Uri uri,
			boolean inAppBrowserActivity) {
		String mimeType = getMimeType(uri);

		// Open the Uri inside the app only when requested and the content
		// is HTML or its type is unknown.
		if (inAppBrowserActivity
				&& (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH)
						.contains("html"))) {
			// Open the Uri in the InAppBrowserActivity
			Activity currentActivity = MainApplication.getCurrentActivity();
			// Without a current activity the link is dropped; only an error is logged.
			if (currentActivity != null) {
				Intent intent = new Intent(currentActivity,
						InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				if (element instanceof Article) {
					intent.putExtra("articleId", element.getId());
				} else if (element instanceof DynamicBanner) {
					intent.putExtra("dynamicBannerId", element.getId());
				}

				// Shared resource ids are sent in the map's value iteration order.
				if (sharedResources != null && !sharedResources.isEmpty()) {
					SharedResource[] resources = new SharedResource[sharedResources
							.size()];
					sharedResources.values().toArray(resources);
					String[] resourceIds = new String[resources.length];
					for (int i = 0; i < resourceIds.length; i++) {
						resourceIds[i] = resources[i].getId();
					}
					intent.putExtra("sharedResourceIds", resourceIds);
				}

				// Brings an existing instance of the browser activity forward instead of stacking
				// a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

				currentActivity.startActivity(intent);
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY,
						"Cannot open HTTP uri because the currentActivity is null");
			}
		} else {
			// This URI didn't need to be opened inside the app,
			// so send it to the ExternalIntentHandler as an external intent.
			Uri intentUri;
			// Only DynamicContent elements get their shared-resource URIs rewritten before going
			// out.
			if (element instanceof DynamicContent) {
				intentUri = _sharedResourceUtils.convertSharedResourceUri(
						(DynamicContent) element, sharedResources, uri);
			} else {
				intentUri = uri;
			}

			_externalIntentHandler.handleUri(intentUri);
		}
	}
}
