/*
 * Builds the strings, the email body and the chooser intent used to share a content element, and
 * maps a chosen target app back to an analytics channel name. Every share string is built around
 * getCompleteSocialShareUrl, which the per-app text methods wrap with a title, a shortened title
 * or HTML. getShareIntent gives each plain-text send target its own tailored intent and wraps them
 * in a chooser whose selection is reported through an in-app broadcast on API 22 and up.
 * sendAnalytics turns a selected component into a channel label and records it through the
 * injected event tracker.
 */
package br.com.galvidor.shelf.extra.socialshare;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import br.com.galvidor.shelf.extra.MainApplication;
import br.com.galvidor.shelf.extra.R;
import br.com.galvidor.shelf.extra.analytics.ArticleEvents;
import br.com.galvidor.shelf.extra.model.Article;
import br.com.galvidor.shelf.extra.model.ContentElement;
import br.com.galvidor.shelf.extra.model.joins.CollectionElement;
import br.com.galvidor.shelf.extra.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Both fields are filled by member injection after the empty constructor runs, so an instance made
 * directly with new has them null.
 */
@Singleton
public class SocialShareService {

    @Inject
    public SocialShareService() {
    }

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ArticleEvents _articleEvents;


    /**
     * Returns the content's share URL, or "" when it has none, and adds tracking parameters only
     * when the URL contains the marker substring. For such a URL ending in "?id=1", a collection
     * that is not sideloaded with latest version href "v2", and shareMethod "Twitter", the result
     * ends "?id=1&viewRef=v2&channel=Twitter". A sideloaded collection drops viewRef, and a null
     * or empty shareMethod drops channel.
     */
    public String getCompleteSocialShareUrl(ContentElement contentElement, CollectionElement collectionElement,
                                            String shareMethod) {
        String completeSocialShareUrl = contentElement.getSocialSharingUrl();
        if (completeSocialShareUrl == null) {
            completeSocialShareUrl = "";
        }

        if (completeSocialShareUrl.contains("adobe.com/ssp")) {
            // The collection is dereferenced only on this branch, so a URL without the marker
            // never touches collectionElement.
            String collectionQueryParam = collectionElement.getCollection().getLatestVersionHref();
            if (collectionElement.getCollection().isSideloaded()) {
                collectionQueryParam = null;
            }

            if (collectionQueryParam != null) {
                completeSocialShareUrl += "&viewRef=" + collectionQueryParam;
            }

            if (shareMethod != null && !shareMethod.isEmpty()) {
                completeSocialShareUrl += "&channel=" + shareMethod;
            }
        }

        return completeSocialShareUrl;
    }

    public String getGenericText(ContentElement contentElement, CollectionElement collectionElement,
                                 String shareMethod) {
        return contentElement.getTitle() + " " + getCompleteSocialShareUrl(contentElement,
                collectionElement, shareMethod);
    }

    public String getFacebookText(ContentElement contentElement, CollectionElement collectionElement) {
        return getCompleteSocialShareUrl(contentElement, collectionElement, "Facebook");
    }

    /**
     * Keeps the text before the URL within 116 characters. A title of 116 or fewer is used
     * unchanged. For a longer title, a non-empty short title of at most 116 replaces it. An empty
     * short title truncates the title, and a short title over 116 is truncated itself. Truncation
     * keeps 115 characters plus "…": a 130-character title with an empty short title becomes 116
     * characters in all.
     */
    public String getTwitterText(ContentElement contentElement, CollectionElement collectionElement) {
        String articleTitle = contentElement.getTitle();
        String articleShortTitle = contentElement.getShortTitle();
        if (articleTitle.length() > 116) {
            if (articleShortTitle.isEmpty()) {
                articleTitle = articleTitle.substring(0, 115) + "…";
            } else if (articleShortTitle.length() > 116) {
                articleTitle = articleShortTitle.substring(0, 115) + "…";
            } else {
                articleTitle = articleShortTitle;
            }
        }

        return articleTitle + " " + getCompleteSocialShareUrl(contentElement, collectionElement, "Twitter");
    }

    public String getEmailSubject(ContentElement contentElement) {
        return contentElement.getTitle();
    }

    /**
     * Prefers an Article's own text, then the abstract, then the short abstract, and falls back to
     * "" so the HTML email body never shows the word null.
     */
    public String getArticleText(ContentElement contentElement) {
        String articleText = null;
        if (contentElement instanceof Article) {
            Article article = (Article) contentElement;
            articleText = article.getArticleText();
        }

        if (articleText == null) {
            if (contentElement.getAbstract() != null) {
                articleText = contentElement.getAbstract();
            } else if (contentElement.getShortAbstract() != null) {
                articleText = contentElement.getShortAbstract();
            } else {
                articleText = "";
            }
        }

        return articleText;
    }

    /**
     * Maps the chosen component to a channel label and tracks it. It returns "unknown" without
     * tracking when the component, the collection or either name is null. A recognised package
     * gets a fixed label and an unrecognised one is tracked under its own package name. The docs
     * package is labelled only for its clipboard and upload activities, so its other activities
     * are tracked as "unknown".
     */
    public String sendAnalytics(ComponentName componentName, CollectionElement collectionElement) {
        String channel = "unknown";

        if (componentName != null && collectionElement != null) {
            String packageName = componentName.getPackageName();
            String className = componentName.getClassName();
            if (packageName != null && className != null) {
                if (packageName.equals("com.facebook.katana")) {
                    channel = "Facebook";
                } else if (packageName.equals("com.twitter.android")) {
                    channel = "Twitter";
                } else if (packageName.equals("com.pinterest")) {
                    channel = "Pinterest";
                } else if (packageName.equals("com.google.android.apps.plus")) {
                    channel = "GooglePlus";
                } else if (packageName.equals("com.google.android.gm")) {
                    channel = "Mail";
                } else if (packageName.equals("com.google.android.apps.docs")) {
                    if (className.equals("com.google.android.apps.docs.drive.clipboard.SendTextToClipboardActivity")) {
                        channel = "CopyToPasteboard";
                    } else if (className.equals("com.google.android.apps.docs.shareitem.UploadSharedItemActivity")) {
                        channel = "GoogleDrive";
                    }
                } else if (packageName.equals("com.tencent.mm")) {
                    channel = "WeChat";
                } else if (packageName.equals("com.sina.weibo")) {
                    channel = "Weibo";
                } else if (packageName.equals("com.tencent.WBlog")) {
                    channel = "TencentWeibo";
                } else {
                    channel = packageName;
                }

                _articleEvents.trackSocialShare(collectionElement, channel);
            }
        }

        return channel;
    }

    /**
     * Builds the HTML in order: a leading break, the bold title, the article text, and a "read
     * more" link to the URL tagged with the Mail channel. A "--" line follows, then a localized
     * "shared via" line formatted with the app label, and Html.fromHtml turns the whole into
     * styled text.
     */
    public Spanned getEmailText(ContentElement contentElement, CollectionElement collectionElement, Resources resources) {
        String articleTitle = "<p><b>" + contentElement.getTitle() + "</b></p>";
        String articleText = "<p>" + getArticleText(contentElement) + "</p>";
        String readMore = "<p><a href=" + getCompleteSocialShareUrl(contentElement, collectionElement, "Mail")
                + ">" + resources.getString(R.string.read_more)
                + "</a></p>";
        String shareVia = "<p>"
                + String.format(resources.getString(R.string.shared_via), _deviceUtils.getApplicationLabel())
                + "</p>";

        return Html.fromHtml("<br>" + articleTitle + articleText + readMore + "<p>--</p>" + shareVia);
    }

    /**
     * Returns a chooser that lists every plain-text send target, each with text tailored to its
     * app. When no activity matches, it returns the bare ACTION_SEND intent, with no chooser and
     * no analytics.
     */
    public Intent getShareIntent(Context context, CollectionElement collectionElement,
                                 String socialShareReceiverId) {
        PackageManager pm = context.getPackageManager();
        Resources resources = context.getResources();
        ContentElement contentElement = collectionElement.getContentElement();
        Intent shareIntent;

        // The action carries socialShareReceiverId, so the broadcast reaches the receiver
        // registered for this particular share.
        Intent analyticsIntent = new Intent("social.analytics." + socialShareReceiverId);
        // make sure it does NOT get sent to other apps
        analyticsIntent.setPackage(MainApplication.getAppContext().getPackageName());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, analyticsIntent, 0);
        // On API 22 and later the chooser fires this sender when the user picks a target, which is
        // how the pick reaches analytics.
        IntentSender intentSender = pendingIntent.getIntentSender();

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        List<Intent> intentList = new ArrayList<>();

        if (!activityList.isEmpty()) {
            Intent targetedShareIntent;

            // Each target starts with the generic text tagged with its activity class name as the
            // channel. Recognised packages then overwrite EXTRA_TEXT and are marked to be listed
            // first.
            for (ResolveInfo app : activityList) {
                Boolean prepend = false;

                targetedShareIntent = new Intent(Intent.ACTION_SEND);
                targetedShareIntent.setType("text/plain");
                targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement,
                        collectionElement, app.activityInfo.name));
                targetedShareIntent.setPackage(app.activityInfo.packageName);
                targetedShareIntent.setClassName(app.activityInfo.packageName, app.activityInfo.name);

                if (targetedShareIntent.getPackage().equals("com.facebook.katana")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getFacebookText(contentElement, collectionElement));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.twitter.android")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getTwitterText(contentElement, collectionElement));

                    // Matching activities are wrapped in a LabeledIntent, so the chooser shows
                    // them as "Direct Message" with the app's icon.
                    if (app.activityInfo.name.contains("DMActivity")) {
                        // Open Twitter in "Direct Message" mode.
                        LabeledIntent labeledIntent = new LabeledIntent(targetedShareIntent,
                                app.activityInfo.packageName, "Direct Message", app.icon);

                        targetedShareIntent = labeledIntent;
                    }

                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.pinterest")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement,
                            collectionElement, "Pinterest"));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.plus")) {
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getGenericText(contentElement,
                            collectionElement, "GooglePlus"));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.gm")) {
                    // Gmail: send a subject and an HTML body.
                    shareIntent.setType("text/html");
                    targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, getEmailSubject(contentElement));
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getEmailText(contentElement, collectionElement,
                            resources));
                    prepend = true;
                } else if (targetedShareIntent.getPackage().equals("com.google.android.apps.docs")) {
                    // Google Drive "Copy to clipboard" action.
                    if (app.activityInfo.name.equals("com.google.android.apps.docs.drive.clipboard." +
                            "SendTextToClipboardActivity")) {
                        // Only the clipboard activity receives the bare URL and moves up. Other
                        // activities of this package keep the generic text and their normal place.
                        targetedShareIntent.putExtra(Intent.EXTRA_TEXT,
                                getCompleteSocialShareUrl(contentElement, collectionElement, "CopyToPasteboard"));
                        prepend = true;
                    }
                }

                // Place the preferred ones on top of the list
                if (prepend) {
                    // Inserting at index 0 reverses the preferred targets among themselves. For
                    // targets A (preferred), B and C (preferred), the list ends as [C, A, B].
                    intentList.add(0, targetedShareIntent);
                } else {
                    intentList.add(targetedShareIntent);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // The last list entry becomes the chooser's main intent and the rest become
                // initial intents, so in the example above B is removed and [C, A] remain. The
                // list cannot be empty here, because activityList was not.
                shareIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                        resources.getString(R.string.chooser_title), intentSender);
            } else {
                // Without the sender callback, the share is tracked at once as "unknown", whatever
                // the user later picks or cancels.
                shareIntent = Intent.createChooser(intentList.remove(intentList.size() - 1),
                        resources.getString(R.string.chooser_title));
                // Only Lollipop MR1+ will call the registered BroadcastReceiver when the user selects a target.
                _articleEvents.trackSocialShare(collectionElement, "unknown");
            }
            shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
        }

        return shareIntent;
    }
}
