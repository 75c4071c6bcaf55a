/*
 * Drives the static UnitySQBAConnector entry points against Robolectric shadows and checks what
 * reaches Unity or the system. It covers push registration (resending a stored id, storing a new
 * token, and a failure that answers only onFail), item prices, and purchases with their request
 * codes. It also covers mail and rate intents with their fallbacks, alert and exit dialogs, and
 * local notifications from scheduling through firing to removal. Each test starts from TestHost's
 * freshly launched game.
 */
package com.torromex.sqba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.torromex.TestHost;
import com.torromex.dwarfRushDruid.GameActivity;
import com.torromex.example.UnityHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnitySQBAConnectorTest extends TestHost {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void initRegistersAgainWithTheStoredPushId() throws Exception {
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // Seeds the "GameActivity" prefs with a registration id and the installed versionCode as
        // appVersion.
        app.getSharedPreferences("GameActivity", 0).edit().putString("registration_id", "stored-id").putInt("appVersion", version).commit();

        UnitySQBAConnector.Init();

        assertEquals("{\"token\":\"stored-id\"}", UnityHost.lastMessage("OnTokenUpdate"));
    }

    @Test
    public void registerForPushesSendsANewTokenAndStoresIt() throws Exception {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.RegisterForPushes();
        // Registration finishes asynchronously, so the test idles until the token message arrives.
        UnityHost.idleUntil(() -> UnityHost.lastMessage("OnTokenUpdate") != null);

        String stored = app.getSharedPreferences("GameActivity", 0).getString("registration_id", null);
        assertTrue(stored.startsWith("YOUR_PROJECT_NUMBER:"));
        // The token stored in prefs is the same one sent to Unity.
        assertEquals("{\"token\":\"" + stored + "\"}", UnityHost.lastMessage("OnTokenUpdate"));
    }

    @Test
    public void failedPushRegistrationAnswersOnlyFail() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        // Makes GCM registration fail; restored in finally so later tests register normally.
        GoogleCloudMessaging.serviceAvailable = false;
        try {
            new PushManager("sender").registerOnPushes(game, new AnswerBlock<String>() {
                public void onSuccess(String id) {
                    answers.add("success " + id);
                }

                public void onFail(Exception e) {
                    answers.add("fail " + e.getMessage());
                }
            });
            // Waits for the first answer, then sleeps and drains the main looper so a second, late
            // answer would fail the equality check.
            UnityHost.idleUntil(() -> !answers.isEmpty());
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            GoogleCloudMessaging.serviceAvailable = true;
        }
        assertEquals(List.of("fail Service not available"), answers);
    }

    @Test
    public void itemsPriceComesFromBillingAndMalformedInputOrNoServiceFails() throws Exception {
        UnitySQBAConnector.Init();
        // Input that isn't a JSON array fails without a price answer.
        UnitySQBAConnector.GetItemsPrice("gold_10");
        assertNotNull(UnityHost.lastMessage("OnPricesGetFail"));

        // The unknown sku is left out: only gold_10 appears in the prices.
        UnitySQBAConnector.GetItemsPrice("[\"gold_10\",\"unknown\"]");
        UnityHost.idleUntil(() -> UnityHost.lastMessage("OnPricesGetSuccess") != null);
        assertEquals("{\"prices\":{\"gold_10\":\"$0.99\"}}", UnityHost.lastMessage("OnPricesGetSuccess"));

        // Simulates the billing service disconnecting; the next query reports the getSkuDetails
        // error.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        UnitySQBAConnector.GetItemsPrice("[\"gold_10\"]");
        UnityHost.idleUntil(() -> "{\"error\":\"InAppService getSkuDetails() error\"}".equals(UnityHost.lastMessage("OnPricesGetFail")));
    }

    @Test
    public void buyInAppAnswersCanceledForTheUnpaidPurchaseAndFailsForAnUnknownItemOrNoService() throws Exception {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.BuyInApp("gold_10");
        // Request codes rise by one per purchase: 91411616 here, then 91411617 for gold_50.
        assertEquals(91411616, shadowOf(game).getLastIntentSenderRequest().requestCode);
        UnityHost.answerPurchase(game);
        // answerPurchase completes the unpaid gold_10 purchase, which is reported as canceled.
        assertEquals("{\"iap\":\"gold_10\"}", UnityHost.lastMessage("OnPurshareCanceled"));

        UnitySQBAConnector.BuyInApp("gold_50");
        assertEquals(91411617, shadowOf(game).getLastIntentSenderRequest().requestCode);

        UnitySQBAConnector.BuyInApp("unknown");
        // The billing answers an unknown item with code 4, which comes back in the fail message
        // next to the iap.
        assertEquals("{\"iap\":\"unknown\",\"error\":\"Intent bundle answer with error code: 4\"}", UnityHost.lastMessage("OnPurshareFailed"));

        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        UnitySQBAConnector.BuyInApp("gold_10");
        // With the service gone, the purchase fails and the message still names the iap.
        assertTrue(UnityHost.lastMessage("OnPurshareFailed").startsWith("{\"iap\":\"gold_10\""));
    }

    @Test
    public void sendMailMessageOpensAChooserOrToastsWithoutMailClients() {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.SendMailMessage("support@example.com", "Topic", "Body");
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // From here on, starting an intent that no activity resolves fails, so with no mail client
        // the toast appears.
        shadowOf(app).checkActivities(true);
        UnitySQBAConnector.SendMailMessage("support@example.com", "Topic", "Body");
        assertEquals(app.getString(torromex.com.sqba.R.string.no_mail_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openRateWindowOpensTheMarketElseTheStorePage() {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.OpenRateWindow("com.game");
        // Without resolution checks, the market link is started directly.
        assertEquals("market://details?id=com.game", shadowOf(app).getNextStartedActivity().getDataString());

        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.game"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, browser);
        // Only the web store page now resolves, so the market intent falls back to it.
        shadowOf(app).checkActivities(true);
        UnitySQBAConnector.OpenRateWindow("com.game");
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void showSystemAlertShowsTitleAndMessageWithOk() {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.ShowSystemAlert("Title", "Message");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK closes the dialog once the main looper runs.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeApplicationRequestFinishesOnlyOnOk() {
        UnitySQBAConnector.Init();
        UnitySQBAConnector.CloseApplicationRequest("Exit?", "Leave the game?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing the negative button leaves the game running.
        assertFalse(game.isFinishing());

        UnitySQBAConnector.CloseApplicationRequest("Exit?", "Leave the game?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void localNotificationIsScheduledPostedWhenItFiresAndRemoved() {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Application.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        UnitySQBAConnector.Init();
        // Two alarms 60 seconds out: id 7 fires once, id 8 repeats daily.
        UnitySQBAConnector.AddLocalNotification(7, 60, "Gold is ready", "Mine", "Ticker", SQBAManager.REPEAT_INTERVAL_NONE);
        UnitySQBAConnector.AddLocalNotification(8, 60, "Daily gift", "Gift", "Ticker", SQBAManager.REPEAT_INTERVAL_DAY);

        ShadowAlarmManager.ScheduledAlarm once = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An interval of 0 marks the one-off alarm.
            if (alarm.getIntervalMs() == 0) {
                once = alarm;
            } else {
                assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
            }
        }
        // More than 55 s ahead allows for time spent since scheduling the 60 s delay.
        assertTrue(once.getTriggerAtMs() - System.currentTimeMillis() > 55000);

        // Fires the one-off alarm by handing its saved intent to AlarmReciever directly.
        new AlarmReciever().onReceive(app, shadowOf(once.operation).getSavedIntent());
        // The posted notification is read by id 101.
        Notification shown = shadowOf(notifications).getNotification(101);
        assertEquals("Gold is ready", shadowOf(shown).getContentText());
        assertEquals("Mine", shadowOf(shown).getContentTitle());
        // Tapping the notification opens GameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Removing by a JSON array of ids cancels both alarms and the posted notification.
        UnitySQBAConnector.RemoveAllLocalNotifications("[7,8]");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }
}
