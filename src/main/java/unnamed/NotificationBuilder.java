package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * The service's notification builder: NotificationCompat.Builder with its content set through
 * public fields. build() hands the fields to the builder, so a second build() (the one that adds
 * the large icon) gives the same notification again.
 */
public final class NotificationBuilder extends NotificationCompat.Builder {
    /** Only its icon is read: the small icon of the notification. */
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public PendingIntent contentIntent;
    public int priority;
    public String category;
    public int color;
    /** The builder's own action list, so each action is added once however often build() runs. */
    public final ArrayList<NotificationCompat.Action> actions = mActions;

    public NotificationBuilder(Context context, String channelId) {
        super(context, channelId);
    }

    /** Cuts the text to the length a notification keeps. */
    public static CharSequence limitLength(CharSequence text) {
        return limitCharSequenceLength(text);
    }

    @Override
    public final Notification build() {
        setSmallIcon(this.notification.icon);
        setContentTitle(this.contentTitle);
        setContentText(this.contentText);
        setContentIntent(this.contentIntent);
        setPriority(this.priority);
        setCategory(this.category);
        setColor(this.color);
        return super.build();
    }
}
