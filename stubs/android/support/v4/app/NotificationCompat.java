// Stand-in replacement of the support library's android.support.v4.app.NotificationCompat, written from its callers.
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * Notification building on {@link Notification.Builder}.
 */
public class NotificationCompat {
    public static final String CATEGORY_PROGRESS = Notification.CATEGORY_PROGRESS;
    public static final int VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC;

    /**
     * Builds on the framework builder. From Android O an app targeting O or later must post to a
     * channel, so one default channel named after the app is created when it is missing.
     */
    public static class Builder {
        static final String CHANNEL_ID = "default";

        private final Notification.Builder _builder;

        public Builder(Context context) {
            // Unlike the support library, whose Builder(Context) gives no channel ID and so leaves
            // an Android O notification without a channel, this stub creates and uses a channel
            // with the app's label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                    CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                    manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT));
                }
                _builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                _builder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            _builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            _builder.setLargeIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            _builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            _builder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            _builder.setTicker(tickerText);
            return this;
        }

        public Builder setContent(RemoteViews views) {
            _builder.setContent(views);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            _builder.setContentIntent(intent);
            return this;
        }

        public Builder setSound(Uri sound) {
            _builder.setSound(sound);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            _builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            _builder.setOngoing(ongoing);
            return this;
        }

        /**
         * Calls the framework builder directly with no API-level check, while the support library
         * skips visibility and category on versions that lack them.
         */
        public Builder setVisibility(int visibility) {
            _builder.setVisibility(visibility);
            return this;
        }

        public Builder setCategory(String category) {
            _builder.setCategory(category);
            return this;
        }

        public Builder setPriority(int priority) {
            _builder.setPriority(priority);
            return this;
        }

        public Builder setNumber(int number) {
            _builder.setNumber(number);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            _builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /**
         * A null style throws NullPointerException here, while the support library's setStyle
         * accepts null.
         */
        public Builder setStyle(Style style) {
            _builder.setStyle(style._style);
            return this;
        }

        public Notification build() {
            return _builder.build();
        }
    }

    public static abstract class Style {
        final Notification.Style _style;

        Style(Notification.Style style) {
            _style = style;
        }
    }

    public static class InboxStyle extends Style {
        public InboxStyle() {
            super(new Notification.InboxStyle());
        }

        public InboxStyle addLine(CharSequence line) {
            ((Notification.InboxStyle) _style).addLine(line);
            return this;
        }

        public InboxStyle setSummaryText(CharSequence text) {
            ((Notification.InboxStyle) _style).setSummaryText(text);
            return this;
        }
    }
}
