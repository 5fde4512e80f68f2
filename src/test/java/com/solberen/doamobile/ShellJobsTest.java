/*
 * Runs the shell's helpers as Unity calls them, each test starting DoamActivity through
 * StartTest.start. Results are checked through Robolectric shadows or the log lines the helpers
 * write, collected by ShadowLog per tag. The static idle and logs are also used by
 * NotificationTest and PaymentTest. ShadowAppsFlyerLibCore wraps the SDK's trackEvent to record
 * each event before running the real method. The SSL test swaps HTTPS defaults that are global to
 * the JVM, and it restores them in a finally block.
 */
package com.solberen.doamobile;

import static com.solberen.doamobile.StartTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.solberen.doamobile.gata.GATA;
import com.solberen.doamobile.plugin.AndroidPlugin;
import com.solberen.doamobile.rater.AppRater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/** The app shell's jobs, each called as Unity calls it while DoamActivity runs. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Runs main-looper tasks due within the next second of simulated time, so posted and briefly
     * delayed work completes. Callers use it after any call that may post to the main thread.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns only the message text, in logging order, for every line logged under tag during the
     * current test. Each call builds a new list, so lines logged later do not change a list
     * already returned.
     */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void clipboardCopyAndPasteRoundTrip() {
        DoamActivity activity = start().get();
        // Idling before the paste makes any copy work queued on the main looper run first.
        AndroidPlugin.copyToClipBoard(activity, "guild code 4711");
        idle();
        assertEquals("guild code 4711", AndroidPlugin.pasteFromBoard(activity));
        activity.getSystemService(ClipboardManager.class).clearPrimaryClip();
        // A cleared clipboard yields an empty string, not null.
        assertEquals("", AndroidPlugin.pasteFromBoard(activity));
    }

    @Test
    public void nanigansCallsReachTheTrackerWithAndWithoutMode() {
        DoamActivity activity = start().get();
        AndroidPlugin.InitNanigans("fb-42", activity);
        // A null value selects the plain tracking call, while a value such as "4.99" selects the
        // Value variant that includes it.
        AndroidPlugin.TrackNanigansEvent("na1", "token", "install", null);
        AndroidPlugin.TrackNanigansEvent("na1", "token", "purchase", "4.99");
        assertEquals(Arrays.asList("Initialize(fb-42)", "trackNanigansEvent(na1, token, install)",
                "trackNanigansEventValue(na1, token, purchase, 4.99)"), logs("Nanigans"));
    }

    @Test
    public void rateDialogButtonsAnswerUnityAndRateNowOpensTheUrl() {
        DoamActivity activity = start().get();
        // Buttons and labels pair by index: negative is "Rate now", neutral is "Later" and
        // positive is "Never". The expected callbacks 1, 2 and 3 follow that click order.
        int[] buttons = {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE};
        String[] labels = {"Rate now", "Later", "Never"};
        for (int i = 0; i < 3; i++) {
            // The dialog is rebuilt on each turn because each click dismisses it.
            AppRater.showRateDialog(activity, "Enjoying it?", "Please rate us", "Rate now", "Later", "Never", "https://example.invalid/rate");
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Please rate us", shadowOf(dialog).getMessage().toString());
            assertEquals(labels[i], dialog.getButton(buttons[i]).getText().toString());
            dialog.getButton(buttons[i]).performClick();
            idle();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList("DServerConnection.RateCallBack(1)", "DServerConnection.RateCallBack(2)",
                "DServerConnection.RateCallBack(3)"), logs("Unity"));
        // Clicking "Rate now" started a VIEW intent for the URL passed to showRateDialog.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.invalid/rate", view.getDataString());
    }

    @Test
    public void deviceInfoAnswersEveryQuery() throws Exception {
        DoamActivity activity = start().get();
        String udid = DeviceInfo.GetOpenUDID(activity);
        assertFalse(udid.isEmpty());
        // A second call returns the same id, so it stays stable across calls.
        assertEquals(udid, DeviceInfo.GetOpenUDID(activity));
        assertEquals(android.os.Build.MODEL, DeviceInfo.GetPhoneType(activity));
        assertNotNull(DeviceInfo.GetCarrier(activity));
        assertEquals(activity.getResources().getConfiguration().mcc + "", DeviceInfo.GetMCC(activity));
        assertEquals(activity.getResources().getConfiguration().mnc + "", DeviceInfo.GetMNC(activity));
        assertEquals(DeviceInfo.GetUDID(activity), DeviceInfo.GetAndroidID(activity));
        assertNotNull(DeviceInfo.GetIMEI(activity));
        // Holds under the test's default English locale.
        assertEquals("en", DeviceInfo.GetSystemlanguage());
        assertTrue(DeviceInfo.GetCpuCoreNumber() >= 1);
        assertTrue(DeviceInfo.GetCpuMaxFreq() > 0);
        assertNotNull(DeviceInfo.GetCpuName());
        assertEquals(android.os.Build.CPU_ABI, DeviceInfo.GetCpuABI());
        assertEquals(android.os.Build.VERSION.RELEASE, DeviceInfo.GetOSVersion());
        assertEquals(android.os.Build.MANUFACTURER, DeviceInfo.GetFacturer());
        // Only the presence of a colon is checked.
        assertTrue(DeviceInfo.GetSystemProxyUri().contains(":"));

        // The advertising id can't be had on the main thread; a worker thread gets it.
        DeviceInfo.GetGoogleplayAdvertisingInfo(activity);
        assertTrue(logs("DeviceInfo").contains("GetGoogleplayAdvertisingInfo error!"));
        Thread worker = new Thread(() -> DeviceInfo.GetGoogleplayAdvertisingInfo(activity));
        worker.start();
        worker.join();
        // 36 characters is the length of a UUID in its usual text form, which the worker-thread
        // call stored.
        assertEquals(36, DeviceInfo.GetGoogleplayAdvertisingId(activity).length());
        assertFalse(DeviceInfo.GetLimitAdTrackingEnabled(activity));
    }

    @Test
    public void uniqueIdFallsBackFromImeiToAndroidIdToMac() {
        DoamActivity activity = start().get();
        TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
        // Traces the fallback order. With a device id set, it is returned as is. With the id null,
        // ANDROID_ID is used. With ANDROID_ID empty, the MAC address is used without colons and in
        // lower case, or "" when there is no MAC.
        shadowOf(telephony).setDeviceId("356938035643809");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("356938035643809", DeviceInfo.GetUniqueId(activity));
        shadowOf(telephony).setDeviceId(null);
        assertEquals("9774d56d682e549c", DeviceInfo.GetUniqueId(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        String mac = DeviceInfo.GetMacAddress(activity);
        assertEquals(mac == null ? "" : mac.replace(":", "").toLowerCase(), DeviceInfo.GetUniqueId(activity));
    }

    @Test
    public void totalMemoryIsParsedFromTheFirstMeminfoLine() throws Exception {
        // Reads the host's real /proc/meminfo. A first line "MemTotal: 16384000 kB" keeps only its
        // digits, giving 16384000.
        String first = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        assertEquals(Integer.parseInt(first.replaceAll("[^0-9]", "")), DeviceInfo.GetTotalMemory());
    }

    /** Notes each event the real AppsFlyer SDK is handed, then lets the SDK handle it. */
    @Implements(className = "com.appsflyer.AppsFlyerLibCore", isInAndroidSdk = false)
    public static class ShadowAppsFlyerLibCore {
        /**
         * Static, so the test can read the events without holding the shadow instance.
         */
        static final List<String> tracked = new ArrayList<>();
        @RealObject Object sdk;

        @Implementation
        public void trackEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
            // TreeMap sorts the keys, so the logged text has a stable order, for example
            // af_customer_user_id before af_param_1.
            tracked.add(name + " " + new TreeMap<>(values));
            // The @Direct reflector calls the SDK's own method rather than this shadow again, so
            // the event still reaches the SDK.
            reflector(Sdk.class, sdk).trackEvent(context, name, values, listener);
        }

        @ForType(className = "com.appsflyer.AppsFlyerLibCore")
        interface Sdk {
            @Direct
            void trackEvent(Context context, String name, Map<String, Object> values, AppsFlyerRequestListener listener);
        }
    }

    @Test
    @Config(shadows = ShadowAppsFlyerLibCore.class, instrumentedPackages = "com.appsflyer")
    public void appsFlyerEventsReachTheSdkOnlyAfterInit() {
        DoamActivity activity = start().get();
        // With Init given null, the login that follows records nothing: events reach the SDK only
        // after Init with the activity.
        AppsFlyer.Init(null);
        AppsFlyer.roleLogin("user-1", "eu", 3, "p1", "p2");
        idle();
        assertTrue(ShadowAppsFlyerLibCore.tracked.isEmpty());

        AppsFlyer.Init(activity);
        AppsFlyer.roleLogin("user-1", "eu", 3, "p1", "p2");
        AppsFlyer.ClickEvent("banner");
        AppsFlyer.onStartPay("order-9", "gems_100");
        AppsFlyer.onRecharge("tx-9", "gems_100", "4.99", "USD", "google", 1);
        idle();
        assertEquals(Arrays.asList(
                "af_login {af_customer_user_id=user-1, af_param_1=p1, af_param_2=p2, af_quantity=3, af_region=eu}",
                "af_ad_click {af_content_type=banner}",
                "af_add_payment_info {af_order_id=order-9, af_receipt_id=gems_100}",
                "af_purchase {currencyAmount=4.99, currencyType=USD, goodsId=gems_100, orderStatus=1, payChannel=google,"
                        + " platform=Google, transactionId=tx-9}"), ShadowAppsFlyerLibCore.tracked);
        // The SDK answers each listener: without a dev key (Unity's side gives it) it refuses to send.
        assertTrue(logs("AppsFlyer").containsAll(Arrays.asList("41 roleLogin onError: No dev key",
                "41 ClickEvent onError: No dev key", "41 start_Game_Pay onError: No dev key", "41 onRecharge onError: No dev key")));
    }

    @Test
    public void gataWrappersReachTheAgentWithTheirArguments() {
        start();
        // Lines that start already logged under the tag are skipped by comparing only those after
        // this count.
        int before = logs("GATA").size();
        GATA.registDeviceToken("device-token");
        GATA.gaeaLogin("gaea-1", "facebook");
        GATA.roleCreate("acc-1", "srv-2");
        GATA.roleLogin("acc-1", "srv-2", 5);
        GATA.roleLogout("acc-1");
        GATA.setLevel("acc-1", 6);
        GATA.onRecharge("tx-1", "gems", "4.99", "USD", "google", 1);
        GATA.log("stack trace");
        GATA.setEvent("tutorial_done");
        GATA.setEvent("shop_open", "tab=gems");
        idle();
        // Some wrappers drop arguments: roleLogout and setLevel omit the account, and log is
        // reported as initBaseData.
        assertEquals(Arrays.asList("registDeviceToken(device-token)", "gaeaLogin(gaea-1)", "roleCreate(acc-1, srv-2)",
                "roleLogin(acc-1, srv-2, 5)", "roleLogout()", "setLevel(6)", "initBaseData(stack trace)",
                "setEvent(tutorial_done)", "setEvent(shop_open, tab=gems)"),
                logs("GATA").subList(before, logs("GATA").size()));
    }

    @Test
    public void sslTrustInstallsThePinnedCertificate() throws Exception {
        DoamActivity activity = start().get();
        Certificate pinned = CertificateFactory.getInstance("X.509").generateCertificate(activity.getAssets().open("dhdcertfile.pem"));
        // The session answers getPeerCertificates with the certificate read from the asset and
        // null for every other method.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[] {SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates") ? new Certificate[] {pinned} : null);
        // These defaults are static for the whole JVM, so they are saved here and put back in
        // finally for the tests that follow.
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            SSLUtil.trust(activity);
            assertTrue(logs("JavaSSLHelper").get(0).matches("ca=.*CN=dhd\\.doamobile\\.local.*"));
            assertTrue(logs("JavaSSLHelper").contains("Default SSL Socket set."));
            assertNotSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
            // The verifier accepts that host name with this certificate but rejects any other host
            // given the same certificate.
            assertTrue(HttpsURLConnection.getDefaultHostnameVerifier().verify("dhd.doamobile.local", session));
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("any.host", session));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
        }
    }
}
