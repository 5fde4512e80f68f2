/*
 * Hosts the Unity player and connects it to billing, push notifications, chat and analytics
 * libraries. onCreate builds a BillingClient and shares it with Payment, installs a crash handler,
 * and creates a main-thread Handler that runs resume, new-intent, purchase and analytics work.
 * Purchase results from onPurchasesUpdated are queued on that Handler, which passes each purchase
 * to Payment.finishTransaction or reports a failure to Unity's StoreKitManager. The static
 * isRunning flag is true between onResume and onStop, and Receiver reads it to decide whether to
 * post a notification. The public methods wrap OlAndroidLibrary; ScheduleLocalNotification also
 * saves the id in DoamNotificationManager so Receiver can show it later.
 */
package com.solberen.doamobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.almetec.GameHelper;
import com.almetec.UnityHelper;
import com.gata.android.gatasdkbase.GATAAgent;
import com.gata.android.gatasdkbase.GATAConstant;
import com.pribelix.android.sdk.OlAndroidLibrary;
import com.pribelix.android.sdk.Options;
import com.pribelix.android.sdk.exception.LibraryException;
import com.solberen.doamobile.constants.ProjectConstants;
import com.solberen.doamobile.manager.DoamNotificationManager;
import com.solberen.doamobile.gata.GATA;
import com.solberen.lab.chat.KChatMgr;
import com.solberen.lab.chat.KChatViewCreator;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class DoamActivity extends UnityPlayerActivity implements PurchasesUpdatedListener {

    public int signinRetry = 0;
    GameHelper mHelper;
    static final int RC_RESOLVE = 9001;

    /**
     * True between onResume and onStop; Receiver reads it and posts a notification only while this
     * flag is false.
     */
    public static Boolean isRunning = false;
    /**
     * Message codes for handler; each one selects a branch in handleMessage, and a code without a
     * case goes to default and does nothing.
     */
    private static final int HANDLER_RESUME = 1;
    private static final int HANDLER_PAUSE = 2;
    private static final int HANDLER_ACTIVITY_RESULT = 3;
    private static final int HANDLER_ACTIVITY_REQUEST = 4;
    private static final int HANDLER_PRIBELIX_NEW = 5;
    private static final int GATA_START = 7;

    /**
     * Built in onCreate, shared with Payment through its static field, and closed in onDestroy.
     */
    private BillingClient billingClient;

    private Handler handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init GameHelper with UnityHelper
        mHelper = new GameHelper(this);
        mHelper.setup(UnityHelper.GetInstance());
        mHelper.enableDebugLog(true, "GameHelper");


        KChatViewCreator creator = new KChatViewCreator();
        KChatMgr.getInstance().initWithCreator(creator);
        // 初始化计费系统
        try {
            // setListener registers this activity, so every purchase result arrives in
            // onPurchasesUpdated.
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build();
            // Payment is given the client before connectToPlayBillingService is called.
            Payment.billingClient = billingClient;
            Payment.connectToPlayBillingService();
        }  catch (Throwable ex) {
            // A failure anywhere in billing setup is only logged, and startup continues.
            Log.i("payment", "error ===============  "+ex.toString());
        }
        // 捕获程序的崩溃异常
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // 捕捉到异常之后关闭程序
                if (e != null) {
                    e.printStackTrace();
                }
                System.exit(0);
            }
        });
        
        final DoamActivity final_activity = this;
        
        // Created on the main thread during onCreate, so every message runs there in the order it
        // was sent; a Throwable from any branch is printed and not rethrown.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try 
                {
                    switch (msg.what) 
                    {
                    case HANDLER_RESUME:
                        // Reuses the focus-gain path, which schedules hideSystemUI 300 ms later,
                        // so immersive mode is applied again after a resume.
                        onWindowFocusChanged(true);
                        break;
                    case HANDLER_PRIBELIX_NEW:
                        Intent newIntent = (Intent)msg.obj;
                        final_activity.PribeLixNewIntent(newIntent);
                        break;
                    case HANDLER_ACTIVITY_REQUEST:
                        // The signature and original JSON go to Payment.finishTransaction; the
                        // developer payload is only logged. A null purchase reports "No google
                        // play" to Unity.
                        Purchase purchase = (Purchase) msg.obj;
                        if (null != purchase) {
                            String data = purchase.getSignature();
                            String originalJson = purchase.getOriginalJson();
                            String developerPayload = purchase.getDeveloperPayload();
                            Log.i("payment", "developerPayload ===============:  " + developerPayload);
                            Payment.finishTransaction(originalJson, data);
                        } else {
                            UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "No google play");
                        }
                        break;
                    case GATA_START:
                        GATA.setEvent("startgame");
                        break;
                    default:
                        break;
                    }
                    super.handleMessage(msg);
                }catch(Throwable e)
                {
                    e.printStackTrace();
                }
            }
        };
        
        // The library is initialized here, before the message below is handled, because the queued
        // message only runs after onCreate returns.
        InitPribeLix();

        // Sends the launch intent through the same path that onNewIntent uses.
        Message newMessage = new Message();
        newMessage.what = HANDLER_PRIBELIX_NEW;
        newMessage.obj = getIntent();
        handler.sendMessage(newMessage);
        
        GATA.Init(this);
        
        AppsFlyer.Init(this);
        
        GATAAgent.initGATA(this, GATAConstant.GATACountry.GATA_EUROPE);

        // Queued after GATA.Init and GATAAgent.initGATA, so the "startgame" event is sent after
        // onCreate has finished both.
        handler.sendEmptyMessage(GATA_START);
        // On API 26 and later, this channel must exist before Receiver posts a notification on it.
        Receiver.CreateNotificationChannel(this);
    }

    @Override
    protected void onStart() {
        try {
            super.onStart();
            GATAAgent.onStart();
            // Payment gets the current activity again on every start.
            Payment.setActivity(this);
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Clearing the flag here means notifications that arrive while the activity is stopped
            // are posted rather than dropped.
            isRunning = false;
            GATAAgent.onStop();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        mHelper.onStop();
        billingClient.endConnection();
        KChatMgr.getInstance().Dismiss();

        GATAAgent.onDestroy();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void onResume()
    {
        try {
            super.onResume();

            // Goes through handler so the focus and hide logic runs after onResume returns.
            Message newMessage = new Message();
            newMessage.what = HANDLER_RESUME;
            newMessage.obj = getIntent();
            handler.sendMessage(newMessage);

            isRunning = true;
            GATAAgent.onResume();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();

            Message newMessage = new Message();
            newMessage.what = HANDLER_PAUSE;
            handler.sendMessage(newMessage);

            GATAAgent.onPause();
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    public void showChartboost()
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
            }
        });
    }

    /**PRIBELIX INITIALIZE CODE*/
    private void InitPribeLix()
    {
        Options options = new Options();
        options.appKey = ProjectConstants.OL_APP_KEY;
        try {
            OlAndroidLibrary.init(getApplication(), options);
        } catch (LibraryException e) {
            e.printStackTrace();
        }
    }

    /**PRIBELIX PUBLIC FUNCTIONS*/
    public void LinkDeviceWithTrackingId(String trackingId)
    {
        // Links this device to the given tracking id in OlAndroidLibrary.
        OlAndroidLibrary.getInstance(this).setTrackingID(trackingId);
    }

    public void UnlinkDeviceWithTrackingId(String trackingId)
    {
        // Unlinking sets the tracking id back to the library's own device id, and the trackingId
        // argument is not read.
        OlAndroidLibrary library = OlAndroidLibrary.getInstance(this);
        library.setTrackingID(library.getDeviceId());
    }

    public void PushPhashForTracking(String pHash)
    {
        OlAndroidLibrary.getInstance(this).pushPhashForTracking(pHash);
    }

    public void TrackLastPhashOpen()
    {
        OlAndroidLibrary.getInstance(this).trackLastPhashOpen();
    }

    public void RegisterEvent(String eventType, String eventLabel)
    {
        OlAndroidLibrary.getInstance(this).registerAppEvent(eventType, eventLabel);
    }

    public void ClearLocalNotificationsPending()
    {
        // Cancels through an intent that matches the one ScheduleLocalNotification schedules.
        OlAndroidLibrary.getInstance(this).cancelAllScheduledLocalNotifications(new Intent(this, Receiver.class).setAction("com.solberen.notification"));
    }

    public void ScheduleLocalNotification(String notification, String campaign, long date, int smallIconId)
    {
        // Receiver.onReceive reads the "message" and "id" extras. The action must match both
        // Receiver's check and ClearLocalNotificationsPending. smallIconId is also used as the
        // notification id.
        Intent intent = new Intent(this, Receiver.class);
        intent.putExtra("message", notification);
        intent.putExtra("id", smallIconId);
        intent.setAction("com.solberen.notification");
        // Receiver shows only the ids DoamNotificationManager holds.
        DoamNotificationManager.GetInstance().SaveNotification(notification, campaign, smallIconId);
        OlAndroidLibrary.getInstance(this).scheduleLocalNotification(intent, notification, campaign, date, null, DoamActivity.class, smallIconId);
    }

    public void RegisterDevice(String deviceToken, String puid, String channel, String authKey)
    {
        // Only deviceToken is passed on; puid, channel and authKey are not used.
        OlAndroidLibrary.getInstance(this).registerDevice(deviceToken);
    }

    public void RegisterDeviceEx(String deviceToken, String puid, String channel, String authKey, String tags)
    {
        try {
            // tags is a JSON array of tag objects
            JSONArray array = new JSONArray(tags);
            List<JSONObject> tagList = new ArrayList<JSONObject>();
            for (int i = 0; i < array.length(); i++) {
                tagList.add(array.getJSONObject(i));
            }
            OlAndroidLibrary.getInstance(this).registerDeviceWithTags(deviceToken, tagList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void UnregisterDevice(String deviceToken, String puid, String channel, String authKey)
    {
        OlAndroidLibrary.getInstance(this).unregisterDevice(deviceToken);
    }
    /**
     * onNewIntent happens here
     */
    public void PribeLixNewIntent(Intent intent)
    {
        intent.getExtras();
        // Hands the intent, along with any notification or tracking data it carries, to
        // OlAndroidLibrary.
        OlAndroidLibrary.getInstance(this).registerIntent(intent);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        try {
            super.onNewIntent(intent);

            // setIntent makes later getIntent calls, including the one in onResume, return this
            // intent instead of the launch intent.
            setIntent(intent);
            Message newMessage = new Message();
            newMessage.what = HANDLER_PRIBELIX_NEW;
            newMessage.obj = getIntent();
            handler.sendMessage(newMessage);
        }catch(Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
        super.onWindowFocusChanged(hasFocus);

        // When the window loses focus (e.g. the action overflow is shown),
        // cancel any pending hide action. When the window gains focus,
        // hide the system UI.
        if (hasFocus) {
            // With the 300 ms delay, focus changes that come close together leave only one pending
            // hide.
            delayedHide(300);
        } else {
            mHideHandler.removeMessages(0);
        }
    }
    
    @SuppressLint("NewApi")
    private void hideSystemUI() 
    {
        // The immersive flags exist only from API 19. With IMMERSIVE_STICKY, the bars reappear
        // briefly after a swipe and then hide again on their own.
        if (Build.VERSION.SDK_INT >= 19) 
        {
            getWindow().getDecorView().setSystemUiVisibility
            (
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
            );
        }
    }
    
    private void delayedHide(int delayMillis) 
    {
        // Removing any pending message first keeps at most one hide queued: two calls 100 ms apart
        // give a single hide, 300 ms after the second call.
        mHideHandler.removeMessages(0);
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis);
    }
    
    /**
     * Any message sent here triggers hideSystemUI; only code 0 is sent and removed.
     */
    private final Handler mHideHandler = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
            hideSystemUI();
        }
    };

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        Log.i("payment", billingResult.getResponseCode() + "billingResult ===============  "+billingResult.getDebugMessage());

        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                // Each purchase is queued as its own message, so finishTransaction runs once per
                // purchase on the main thread.
                for (Purchase purchase : purchases) {
                    Message newMessage = new Message();
                    newMessage.what = HANDLER_ACTIVITY_REQUEST;
                    newMessage.obj = purchase;
                    handler.sendMessage(newMessage);
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                // Handle an error caused by a user cancelling the purchase flow.
                UnityPlayer.UnitySendMessage("StoreKitManager", "purchaseCanceled", "");
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // The item is already owned.
                UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "The purchase failed because the item is already owned");
                //重新获取一次
                Payment.getPurchases();
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                // Reconnect to the billing service.
                Log.i("payment", "error ===============  购买失败，Google服务断开，可能网络原因");
                // Starts a new connection, and the purchase is still reported to Unity as failed.
                Payment.connectToPlayBillingService();
                UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "No google play");
                break;
            default:
                // Handle any other error codes.
                UnityPlayer.UnitySendMessage("StoreKitManager", "purchaseCanceled", "No google play");
                break;
        }
    }
}
