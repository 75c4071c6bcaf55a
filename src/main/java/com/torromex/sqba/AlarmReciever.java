/*
 * Turns an alarm broadcast into a notification. onReceive holds a partial wake lock and reads the
 * text, title, ticker, icons, id, flags and defaults from the extras under the key constants. It
 * then passes them to NotificationHelper with the app's own launch intent. Nothing is posted
 * unless the text is present and both icon ids are nonzero.
 */
package com.torromex.sqba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.torromex.sqba.helpers.NotificationHelper;

public class AlarmReciever extends BroadcastReceiver {
    /**
     * These extra keys are package-private so classes in this package can build the alarm intent
     * with the same names.
     */
    static final String CONTENT_TEXT_KEY = "CONTENT_TEXT";
    static final String CONTENT_TICKER_KEY = "CONTENT_TICKER";
    static final String CONTENT_TITLE_KEY = "CONTENT_TITLE";
    static final String SMALL_ICON_KEY = "SMALL_ICON";
    static final String LARGE_ICON_KEY = "LARGE_ICON";
    static final String NOTIFICATION_ID_KEY = "NOTIFICATION_ID";
    static final String NOTIFICATION_FLAGS_KEY = "NOTIFICATION_FLAGS";
    static final String NOTIFICATION_DEFAULTS_KEY = "NOTIFICATION_DEFAULTS";
    static final String ID_KEY = "ID";
    private static final int SEC_OFFS = 3;

    @Override
    public void onReceive(Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the notification is built and posted;
        // it is released at the end.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
        wl.acquire();
        String contentText = intent.getStringExtra(CONTENT_TEXT_KEY);
        // A missing text, a zero small icon or a zero large icon each skip the notification
        // silently, while title and ticker may be null.
        if (contentText != null) {
            String contentTitle = intent.getStringExtra(CONTENT_TITLE_KEY);
            String contentTicker = intent.getStringExtra(CONTENT_TICKER_KEY);
            int smallIcon = intent.getIntExtra(SMALL_ICON_KEY, 0);
            if (smallIcon != 0) {
                int largeIcon = intent.getIntExtra(LARGE_ICON_KEY, 0);
                if (largeIcon != 0) {
                    // Id, flags and defaults all fall back to 0 when absent.
                    int id = intent.getIntExtra(NOTIFICATION_ID_KEY, 0);
                    int flags = intent.getIntExtra(NOTIFICATION_FLAGS_KEY, 0);
                    int defaults = intent.getIntExtra(NOTIFICATION_DEFAULTS_KEY, 0);
                    NotificationHelper.notify(id, context,
                            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()), flags, defaults, SEC_OFFS, smallIcon, largeIcon,
                            contentText,
                            contentTicker,
                            contentTitle);
                }
            }
        }
        wl.release();
    }
}
