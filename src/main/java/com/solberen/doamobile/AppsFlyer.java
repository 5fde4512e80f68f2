/*
 * Sends game events to AppsFlyer: login, ad click, start of payment and purchase. Each event is a
 * map of named values under a fixed event name. Init must be called first with an Activity, which
 * is kept in the static mContext; until then every event method returns at once without sending.
 * Each method builds its map and calls trackEvent on that Activity's UI thread, and the outcome of
 * each send is only written to the log under the tag AppsFlyer.
 */
package com.solberen.doamobile;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyer {
    /**
     * All event methods share this field, both as the thread to post to and as the context passed
     * to trackEvent. It stays set until Init is called again, and calling Init with null turns
     * sending off.
     */
    public static Activity mContext = null;

    public static void Init(Activity context) {
        mContext = context;
    }

    /**
     * This is the gate checked by every event method; it returns false before Init has run or
     * after Init(null).
     */
    public static boolean isContextExist(){
        if(mContext!=null){
            return true;
        }
        return false;
    }
    static void logDebug(String message) {
        Log.i("AppsFlyer",message);
    }

    /**
     * Sends af_login with the five arguments under keys of the same names. Because the map holds
     * Objects, af_quantity goes in as a boxed Integer.
     */
    public static void roleLogin(final String af_customer_user_id, final String af_region,final int af_quantity, final String af_param_1,final String af_param_2){
        if(isContextExist()==false){
            return;
        }
        logDebug("Game_Login");
        // The parameters are final so the Runnable can still read them after this method has
        // returned, since it runs later on the UI thread.
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_customer_user_id", af_customer_user_id);
                eventValue.put("af_region", af_region);
                eventValue.put("af_quantity", af_quantity);
                eventValue.put("af_param_1", af_param_1);
                eventValue.put("af_param_2", af_param_2);

                // The listener only logs. A failed send is not retried, and the caller gets no
                // result back, since the method returns void.
                AppsFlyerLib.getInstance().trackEvent(mContext, "af_login", eventValue, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        logDebug(" roleLogin onSuccess ");
                    }

                    @Override
                    public void onError(int i, String s) {
                        logDebug(i+" roleLogin onError: " + s);
                    }
                });
            }
        });
    }

    /**
     * Sends af_ad_click with the given type stored under af_content_type.
     */
    public static void ClickEvent(final String type){
        if(isContextExist()==false){
            return;
        }
        logDebug("Game_Login");
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_content_type", type);

                AppsFlyerLib.getInstance().trackEvent(mContext, "af_ad_click", eventValue, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        logDebug(" ClickEvent onSuccess ");
                    }

                    @Override
                    public void onError(int i, String s) {
                        logDebug(i+" ClickEvent onError: " + s);
                    }
                });
            }
        });
    }
    /**
     * Sends af_add_payment_info, with payoutid stored as af_order_id and itunes_productid as
     * af_receipt_id.
     */
    public static void onStartPay(final String payoutid, final String itunes_productid){
        if(isContextExist()==false){
            return;
        }
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                logDebug("start_Game_Pay");
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("af_order_id", payoutid);
                eventValue.put("af_receipt_id", itunes_productid);

                AppsFlyerLib.getInstance().trackEvent(mContext, "af_add_payment_info", eventValue, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        logDebug(" start_Game_Pay onSuccess ");
                    }

                    @Override
                    public void onError(int i, String s) {
                        logDebug(i+" start_Game_Pay onError: " + s);
                    }
                });
            }
        });
    }

    /**
     * Sends af_purchase with its values stored under the parameter names themselves rather than
     * under af_ keys, plus a fixed platform value of Google. currencyAmount stays a string, while
     * orderStatus is boxed to an Integer.
     */
    public static void onRecharge(final String transactionId,final String goodsId,final String currencyAmount,final String currencyType,final String payChannel,final int orderStatus)
    {
        if(isContextExist()==false){
            return;
        }
        mContext.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                logDebug(" onRecharge ");
                Map<String, Object> eventValue = new HashMap<String, Object>();
                eventValue.put("transactionId", transactionId);
                eventValue.put("goodsId", goodsId);
                eventValue.put("currencyAmount", currencyAmount);
                eventValue.put("platform", "Google");
                eventValue.put("currencyType", currencyType);
                eventValue.put("payChannel", payChannel);
                eventValue.put("orderStatus", orderStatus);
				
                AppsFlyerLib.getInstance().trackEvent(mContext, "af_purchase", eventValue, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        logDebug(" onRecharge onSuccess ");
                    }

                    @Override
                    public void onError(int i, String s) {
                        logDebug(i+" onRecharge onError: " + s);
                    }
                });
            }
        });
    }
}
