/*
 * Builds a status-bar notification whose tap opens an activity, and posts it at once. Both notify
 * overloads only prepare the Intent, one targeting a class and one copying a given Intent, then
 * hand it to notifying. notifying wraps the Intent in a PendingIntent and builds the notification
 * with the builder call the device's API level supports. It then applies the default flags and
 * posts the notification under notificationId.
 */
package com.torromex.sqba.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

public final class NotificationHelper
{
  
  private static final String TAG = "NotificationHelper";
  private static final long MILLIS_IN_SEC = 1000;
  
  /**
   * The private constructor keeps this static-only helper from being instantiated outside the
   * class.
   */
  private NotificationHelper()
  {
    @SuppressWarnings("unused")
    AssertionError ex = new AssertionError("Don't create NotificationHelper object");
  }
  
  public static void notify(int notificationId, Context context, Class<?> cls, int actionFlag, int defaultFlag
    , int secondsAfterNow, int smallIconId, int largeIconId, String content, String ticker, String title)
  {
    Intent notificationIntent = new Intent(context, cls);
    
    notifying(notificationId, context, notificationIntent, actionFlag, defaultFlag, secondsAfterNow, smallIconId, largeIconId, content, ticker, title);
  }
  
  public static void notify(int notificationId, Context context, Intent intent, int actionFlag, int defaultFlag
    , int secondsAfterNow, int smallIconId, int largeIconId, String content, String ticker, String title)
  {
    // Copied so that setFlags in notifying doesn't change the caller's Intent.
    Intent notificationIntent = new Intent(intent);
    notifying(notificationId, context, notificationIntent, actionFlag, defaultFlag, secondsAfterNow, smallIconId, largeIconId, content, ticker, title);
  }
  
  private static void notifying(int notificationId, Context context, Intent notificationIntent, int actionFlag, int defaultFlag
    , int secondsAfterNow, int smallIconId, int largeIconId, String content, String ticker, String title)
  {
    // setFlags replaces any flags the Intent already had rather than adding to them.
    notificationIntent.setFlags(actionFlag);
    
    Notification.Builder notifyBuilder;
    NotificationManager notificationManager;
    
    // The notification id is the request code, so FLAG_CANCEL_CURRENT replaces only the
    // PendingIntent of a notification posted with the same id.
    PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    Resources res = context.getResources();
    notifyBuilder = new Notification.Builder(context);

    Notification notification;
    
    long when = System.currentTimeMillis();

    // Auto-cancel removes the notification once the user taps it and its PendingIntent fires.
    notifyBuilder.setContentIntent(contentIntent)
            .setSmallIcon(smallIconId)
      .setLargeIcon(BitmapFactory.decodeResource(res, largeIconId))
      .setTicker(ticker)
      .setWhen(when)
      .setAutoCancel(true)
      .setContentTitle(title)
      .setContentText(content);

    // build() only exists from API 16 (Jelly Bean); older devices fall back to the deprecated
    // getNotification().
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
    {
      notification = notifyBuilder.getNotification();
    }
    else
    {
      notification = notifyBuilder.build();
    }
    
    // Set after building, so defaultFlag replaces whatever defaults the builder put there. An
    // example value is Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE.
    notification.defaults = defaultFlag;

    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Posting again with the same notificationId updates the existing notification instead of
    // adding a second one.
    notificationManager.notify(notificationId, notification);
    Log.i(TAG, String.format("Notification is notified, text is %s", content));
  }
}
