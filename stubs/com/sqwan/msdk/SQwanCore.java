/*
 * Stand-in for the publisher SDK (a sign-in and billing service that no registry serves), with only the
 * members MainActivity calls. Sign-in answers success with a fresh token and the config's gid and pid;
 * pay always answers unpaid; the exit dialog is a real AlertDialog. The listeners it is handed are kept
 * so that a test can play the SDK's part; every other call is written to android.util.Log.
 */
package com.sqwan.msdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQResultListener;
import com.sqwan.msdk.api.tool.IScreenshotListener;

import java.util.HashMap;
import java.util.UUID;

public class SQwanCore {

    private static final String TAG = "SQwanCore";
    private static final SQwanCore INSTANCE = new SQwanCore();

    private SQAppConfig config;
    public SQResultListener switchAccountListener;
    public SQResultListener backToGameLoginListener;
    public IScreenshotListener screenshotListener;

    public static SQwanCore getInstance() {
        return INSTANCE;
    }

    public static void sendLog(String msg) {
        Log.i(TAG, "sendLog " + msg);
    }

    public void init(Context context, String appkey, SQResultListener listener) {
        Log.i(TAG, "init " + appkey);
        config = new SQAppConfig("1", "1", "stand-in");
        listener.onSuccess(new Bundle());
    }

    public SQAppConfig getAppConfig() {
        return config;
    }

    public void setSwitchAccountListener(SQResultListener listener) {
        switchAccountListener = listener;
    }

    public void setBackToGameLoginListener(SQResultListener listener) {
        backToGameLoginListener = listener;
    }

    public void setScreenshotListener(IScreenshotListener listener) {
        screenshotListener = listener;
    }

    public void login(Context context, SQResultListener listener) {
        Log.i(TAG, "login");
        listener.onSuccess(account());
    }

    public void changeAccount(Context context, SQResultListener listener) {
        Log.i(TAG, "changeAccount");
        listener.onSuccess(account());
    }

    private Bundle account() {
        Bundle bundle = new Bundle();
        bundle.putString("token", UUID.randomUUID().toString());
        bundle.putString("gid", config.getGameid());
        bundle.putString("pid", config.getPartner());
        return bundle;
    }

    public void pay(Context context, String orderId, String productName, String productDesc, String serverId,
                    String serverName, String extra, String roleId, String roleName, int roleLevel, int price,
                    int rate, SQResultListener listener) {
        Log.i(TAG, "pay " + orderId + " " + productName + " " + productDesc + " " + serverId + " " + serverName
                + " " + extra + " " + roleId + " " + roleName + " " + roleLevel + " " + price + " " + rate);
        listener.onFailture(-1, "unpaid: the billing stand-in takes no payment");
    }

    public void showExitDailog(Context context, final SQResultListener listener) {
        Log.i(TAG, "showExitDailog");
        new AlertDialog.Builder(context)
                .setMessage("Exit?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onSuccess(new Bundle());
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    public void creatRoleInfo(HashMap<String, String> infos) {
        Log.i(TAG, "creatRoleInfo " + infos);
    }

    public void submitRoleInfo(HashMap<String, String> infos) {
        Log.i(TAG, "submitRoleInfo " + infos);
    }

    public void upgradeRoleInfo(HashMap<String, String> infos) {
        Log.i(TAG, "upgradeRoleInfo " + infos);
    }

    public void submitStatisticsInfo(String key, String value) {
        Log.i(TAG, "submitStatisticsInfo " + key + "=" + value);
    }

    public void showSQWebDialog(String url) {
        Log.i(TAG, "showSQWebDialog " + url);
    }

    public void performFeatureVPlayer() {
        Log.i(TAG, "performFeatureVPlayer");
    }

    public void showSQPersonalDialog(Context context) {
        Log.i(TAG, "showSQPersonalDialog");
    }

    public void onStart() {
        Log.i(TAG, "onStart");
    }

    public void onRestart() {
        Log.i(TAG, "onRestart");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onStop() {
        Log.i(TAG, "onStop");
    }

    public void onDestroy() {
        Log.i(TAG, "onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent " + intent);
    }
}
