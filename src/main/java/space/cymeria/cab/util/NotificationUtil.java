/*
 * Posts a notification whose tap opens OrderMapActivity on top of its declared parent activities.
 * The PendingIntent is built through a TaskStackBuilder, so Back leads up that chain.
 */
package space.cymeria.cab.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import space.cymeria.cab.activity.OrderMapActivity;

public class NotificationUtil {

    public static void sendNotification(Context context, int requestCode, int nid, int iconId, String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(iconId).setContentTitle(title).setContentText(content);

        Intent intent = new Intent(context, OrderMapActivity.class);
        TaskStackBuilder ts = TaskStackBuilder.create(context);

        // 相当于java web里的目录结构, 这里指定栈最底部的活动
        ts.addParentStack(OrderMapActivity.class);

        // 目标活动
        ts.addNextIntent(intent);

        // FLAG_UPDATE_CURRENT keeps an existing PendingIntent for the same requestCode but
        // replaces its extras with this intent's.
        PendingIntent rPendingIntent = ts.getPendingIntent(requestCode, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(rPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same nid replaces the shown notification instead of adding a
        // second one.
        notificationManager.notify(nid, builder.build());
    }

}
