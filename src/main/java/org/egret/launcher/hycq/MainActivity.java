/*
 * Hosts a full-screen game page in the imported WebView and connects it to the SQwanCore SDK for
 * init, login, account switching, payment, role reporting and exit. onCreate starts SDK init and
 * lays out the activity. It then posts message 4, so two seconds later initGameView configures the
 * WebView, exposes JsInterface as window.ExternalInterface and loads the home page. Page calls
 * arrive on JsInterface, and most are forwarded as numbered messages to mHandler so the SDK work
 * runs on the main thread; results go back through callExternalInterface, which runs a named
 * window function in the page. Login starts only after both SDK init success and the page's login
 * call have arrived, and TimeThread animates the loading text until login or onDestroy interrupts
 * it.
 */
package org.egret.launcher.hycq;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sqwan.msdk.SQwanCore;
import com.sqwan.msdk.api.SQAppConfig;
import com.sqwan.msdk.api.SQResultListener;
import com.sqwan.msdk.api.tool.IScreenshotListener;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.Date;
import java.util.HashMap;

import org.egret.launcher.hycq.view.GameWebView;
import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends Activity {

    /**
     * Set to this in onCreate; in this class only AndroidBug5497Workaround.assistActivity receives
     * it.
     */
    private Activity mActivity = null;
    /**
     * Null until message 4 runs initGameView, about two seconds after onCreate. Code that touches
     * it earlier, such as the screenshot callback or callExternalInterface, depends on that delay
     * having passed; the screen listener checks for null instead.
     */
    private GameWebView mGameWebView;
    private String appkey = "YOUR_APP_KEY";
    private static final String mHomeUrl = "https://game.example/sdk/index.php";
    private SQAppConfig config;
    /**
     * Login rendezvous flag. Whichever of SDK init success and the page's login request (message
     * 1) arrives first only sets it, and the second arrival sees it true and proceeds. Example:
     * init succeeds at 1 s and the page calls login at 4 s, so message 1 at 4 s finds the flag set
     * and calls login.
     */
    private boolean initFlag= false;
    /**
     * Set by message 2 before the page reloads, so the next message 1 calls changeAccount instead
     * of login and then clears it.
     */
    private Boolean changeAccountFlag = false;

    /**
     * Set to true by shouldOverrideUrlLoading when a same-host http link is left to the WebView on
     * Lollipop and later; it is public and static, so it can be read without an instance.
     */
    public static boolean RED_DIRECT = false;
    /**
     * True from onCreate until the first login removes the loading overlay, so later logins do not
     * remove another child of the layout.
     */
    private boolean hadLoadFlag=false;

    /**
     * Built with the no-argument constructor during field initialization on the main thread, so it
     * is bound to the main looper and every case runs on the UI thread, even when the message
     * comes from the JS bridge, an SDK callback or TimeThread. Codes: 1 login request, 2 reload
     * for account change, 3 pay, 4 WebView setup, 5 SDK web dialog, 6 video feature, 7 plain
     * reload, 8 loading-text tick.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case 1: {

                    if (initFlag) {
                        if (changeAccountFlag) {
                            changeAccount();
                            changeAccountFlag = false;
                        } else {
                            login();
                        }
                    } else {
                        initFlag = true;
                    }

                }
                break;

                case 2: {
                    changeAccountFlag = true;
                    // The epoch-millisecond query, e.g. index.php?1234567890, makes each reload a
                    // distinct URL that the cache cannot answer with an old page. When the
                    // reloaded page calls login again, message 1 sees changeAccountFlag and
                    // switches account instead of logging in.
                    mGameWebView.loadUrl(mHomeUrl + "?"+ new Date().getTime());//reload
                }
                break;
                case 3:
                    // msg.obj carries the raw JSON string that JsInterface.pay received.
                    pay(msg.obj.toString());
                    break;
                case 4:
                    initGameView();
                    break;
                case 5:
                    showSQWeb(msg.obj.toString());
                    break;
                case 6:
                    showPerformFeatureVPlayer();
                    break;
                case 7: {
                    // Plain reload with a fresh timestamp query, sent after a login failure and
                    // when the SDK reports a return to the game login.
                    String url = mHomeUrl + "?"+ new Date().getTime();
                    mGameWebView.loadUrl(url);
                }
                break;
                case 8:
                    changeLoadText();
                    break;
            }
            super.handleMessage(msg);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hadLoadFlag = true;

        // Init success is one half of the login rendezvous kept in initFlag; on failure only a
        // toast is shown and no message is sent.
        SQwanCore.getInstance().init(this, appkey, new SQResultListener() {

            @Override
            public void onFailture(int code, String msg) {
                Toast.makeText(MainActivity.this, "初始化失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Bundle bundle) {

                if (initFlag) {
                    Message mes = new Message();
                    mes.what = 1;
                    mHandler.sendMessage(mes);
                } else {
                    initFlag = true;
                }

            }
        });
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 不锁屏 屏幕常亮
        mActivity = this;
        // Hides the status and navigation bars now; the listener below reapplies the same flags
        // whenever the system bars reappear.
        setHideVirtualKey(getWindow());
        // Layout and view ids are resolved by name at runtime through getResourceId.
        setContentView(getResourceId("activity_main_yz", "layout"));
        startLoading();
        // Delays WebView setup by 2000 ms, and mGameWebView stays null until message 4 runs.
        mHandler.sendEmptyMessageDelayed(4,2000);
        // 系统栏重新出现时再次隐藏虚拟按键
        getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                setHideVirtualKey(getWindow());
                            }
                        });
        AndroidBug5497Workaround.assistActivity(mActivity);

        try {
            // Sends the installed versionName to the SDK log; NameNotFoundException for the app's
            // own package is only printed.
            SQwanCore.sendLog(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Handles account switches started from the SDK's floating window. Success forwards token,
        // gid and pid to the page's changeAccountSuccess, and failure reloads the page through
        // message 2 so the next login call performs changeAccount.
        SQwanCore.getInstance().setSwitchAccountListener(new SQResultListener() {
            @Override
            public void onFailture(int code, String msg) {
                Toast.makeText(MainActivity.this, "悬浮窗切换账号失败:\n msg=" + msg, Toast.LENGTH_LONG).show();
                Message mes = new Message();
                mes.what = 2;
                mHandler.sendMessage(mes);
            }

            @Override
            public void onSuccess(Bundle bundle) {

                // A missing bundle value makes getString return null, and Android's JSONObject.put
                // with a null value removes the key, so the page can receive fewer than three
                // fields.
                JSONObject jb = new JSONObject();
                try {
                    jb.put("token", bundle.getString("token"));
                    jb.put("gid",bundle.getString("gid"));
                    jb.put("pid",bundle.getString("pid"));
                } catch (JSONException e) {
                }
                callExternalInterface("changeAccountSuccess",jb.toString());
            }
        });

        SQwanCore.getInstance().setBackToGameLoginListener(new SQResultListener() {
            @Override
            public void onFailture(int code, String msg) {
            }

            @Override
            public void onSuccess(Bundle bundle) {

                // Goes through mHandler so loadUrl runs on the main looper whichever thread the
                // SDK calls from.
                Message mes = new Message();
                mes.what = 7;
                mHandler.sendMessage(mes);

            }
        });

        SQwanCore.getInstance().setScreenshotListener(new IScreenshotListener() {
            @Override
            public Bitmap createScreenshot() {
                // Draws the current WebView content at the picture's own size into an ARGB_8888
                // bitmap at 4 bytes per pixel, so a 1080x1920 page takes about 8 MB. mGameWebView
                // must already have been set by message 4.
                Picture snapShot = mGameWebView.capturePicture();
                Bitmap bmp = Bitmap.createBitmap(snapShot.getWidth(), snapShot.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bmp);
                snapShot.draw(canvas);
                return bmp;
            }
        });

        // Started before any login; login and onDestroy interrupt it to stop the loading-text
        // ticks.
        timeThread = new TimeThread();
        timeThread.start();

        initScreenListner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Resolves a resource by name and type in this package; Resources.getIdentifier returns 0 when
     * nothing matches, so a misspelled name only fails where the id is used.
     */
    private int getResourceId(String name, String defType) {
        final Resources resources = getResources();
        return resources.getIdentifier(name, defType, getPackageName());
    }

    private void initGameView(){

        // The view with id wb_main_game must be a GameWebView, or this cast throws.
        mGameWebView = (GameWebView) findViewById(getResourceId("wb_main_game", "id"));

        // client sends off-host links to an external app and routes resource loads through the
        // cache interceptor.
        mGameWebView.setWebViewClient(client);
        WebSettings settings = mGameWebView.getSettings();


        // LOAD_CACHE_ELSE_NETWORK, set further down, replaces this mode and uses cached copies
        // even when they are expired. That is why page loads append a timestamp query.
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        /**
         * 缓存
         */
        settings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
        settings.setDatabasePath(this.getDir("databases", MODE_PRIVATE).getPath());
        settings.setGeolocationDatabasePath(this.getDir("geolocation", MODE_PRIVATE).getPath());

        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // Long.MAX_VALUE leaves the app cache without a practical size cap.
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        //JavaScript调用java代码
        setExternalInterfaces();

        mGameWebView.setWebChromeClient(new WebChromeClient() {
        });


        // The bridge object is registered before this first loadUrl, because
        // addJavascriptInterface only applies to pages loaded after it. The timestamp query keeps
        // each launch from reusing a cached home page.
        String url = mHomeUrl + "?"+ new Date().getTime();
        mGameWebView.loadUrl(url);

        // On Lollipop and later, the same URL is also handed to the interceptor together with the
        // WebView's user agent, and cookies are synced through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebViewCacheInterceptorInst.getInstance().loadUrl(url,mGameWebView.getSettings().getUserAgentString());
            CookieSyncManager.createInstance(this);
            CookieSyncManager.getInstance().sync();
        }
    }


    /**
     * Empties the cache that the interceptor fills from shouldInterceptRequest; the View parameter
     * is not read.
     */
    public void cleanCache(View view){
        WebViewCacheInterceptorInst.getInstance().clearCache();
    }

    private WebViewClient client = new WebViewClient(){

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An http or https URL on another host than mHomeUrl opens in an external app, and
            // true is returned. On Lollipop and later, a same-host http URL sets RED_DIRECT and
            // returns false so the WebView loads it, while any other scheme returns true and is
            // not loaded. Below Lollipop, every remaining URL is loaded by hand and true is
            // returned.
            boolean result  = true;
            // Hosts are compared exactly, so a subdomain of the home host counts as off-site. A
            // URL without a host gives null, equals returns false, and the URL is treated as
            // off-site.
            if (url.startsWith("http") && !Uri.parse(mHomeUrl).getHost().equals(Uri.parse(url).getHost())) {
                // 站外链接交给浏览器打开，不在带 ExternalInterface 的游戏页里加载
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (url.startsWith("http")){
                        RED_DIRECT = true;
                        result = false;

                    }
            }else {
                view.loadUrl(url);
            }
            return result;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Both overloads hand the request to WebViewCacheInterceptorInst and convert its
            // answer with WebResourceResponseAdapter; this one passes the URL string only.
            return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(url));
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // This overload first converts the request object with WebResourceRequestAdapter so
            // the interceptor sees the full request.
            return WebResourceResponseAdapter.adapter(WebViewCacheInterceptorInst.getInstance().interceptRequest(WebResourceRequestAdapter.adapter(request)));
        }
    };

    private ScreenListener screenListener;

    /**
     * Pauses the WebView in onScreenOff and resumes it only in onUserPresent, while onScreenOn
     * does nothing. Both callbacks skip the call while mGameWebView is still null.
     */
    private void initScreenListner() {
        screenListener = new ScreenListener(this);
        screenListener.begin(new ScreenListener.ScreenStateListener() {

            @Override
            public void onUserPresent() {
                if (mGameWebView != null) {
                    mGameWebView.onResume();
                }
            }

            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                if (mGameWebView != null) {
                    mGameWebView.onPause();
                }
            }
        });
    }

    private TimeThread timeThread;

    /**
     * 每秒刷新一次加载文字，直到被中断
     */
    public class TimeThread extends Thread {
        /**
         * Posts message 8 once per second so the main thread advances the loading dots. An
         * interrupt arriving during sleep, or already pending when sleep starts, throws
         * InterruptedException and ends the loop, which is how login and onDestroy stop it.
         */
        @Override
        public void run() {
            super.run();
            do {
                try {
                    Thread.sleep(1000);
                    Message msg = new Message();
                    msg.what = 8;
                    mHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            } while (true);
        }
    }

    /**
     * Runs window[methodName](message) in the page, or logs a console error if the page has not
     * defined that function. JSONObject.quote turns message into a JavaScript string literal, so
     * {"pid":"1"} is passed as "{\"pid\":\"1\"}" and the page parses the text itself. methodName
     * is inserted unescaped, and every caller here passes a fixed name.
     */
    public void callExternalInterface(String methodName,String message) {
        final String javascript = "javascript:" + "if (window['"+methodName+"']) {" + "window['"+methodName+"']("+JSONObject.quote(message)+");" + "} else {" + "console.error('window[\""+methodName+"\"] is undefined!');" + "}";

        // loadUrl has to run on the UI thread, and SDK callbacks and JS bridge calls such as
        // hello2 can arrive on other threads, so calls from off the main thread are posted to the
        // view.
        if(Looper.getMainLooper() == Looper.myLooper()){
            mGameWebView.loadUrl(javascript);
        } else {
            mGameWebView.post(new Runnable() {
                @Override
                public void run() {
                    mGameWebView.loadUrl(javascript);
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Back opens the SDK exit dialog and is reported as handled, so the default back handling
        // does not finish the activity; other keys keep their default behavior.
        boolean flag  = true;
        if(keyCode == KeyEvent.KEYCODE_BACK){
            showExit();
        }else{
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    public void setHideVirtualKey(Window window) {
        // Immersive sticky full screen: content is laid out under the hidden status and navigation
        // bars, and a swipe shows them only temporarily.
        int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(option);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle override calls the framework first and then the matching SQwanCore
        // method.
        SQwanCore.getInstance().onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SQwanCore.getInstance().onRestart();

    }

    @Override
    protected void onResume() {
        super.onResume();
        SQwanCore.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SQwanCore.getInstance().onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SQwanCore.getInstance().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SQwanCore.getInstance().onDestroy();
        // Stops screen-state callbacks and the loading ticker; onCreate creates both
        // unconditionally, so neither is null here.
        screenListener.end();
        timeThread.interrupt();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to the SDK unchanged.
        SQwanCore.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SQwanCore.getInstance().onNewIntent(intent);
    }

    /**
     * Starts SDK login. Success sends token, gid and pid to the page's loginSuccess and raises the
     * WebView above its siblings, while failure logs and reloads the page through message 7.
     */
    private void login() {
        SQwanCore.getInstance().login(this, new SQResultListener() {

            @Override
            public void onSuccess(Bundle bundle) {

                JSONObject jb = new JSONObject();
                try {
                    jb.put("token", bundle.getString("token"));
                    jb.put("gid",bundle.getString("gid"));
                    jb.put("pid",bundle.getString("pid"));
                } catch (JSONException e) {
                }

                callExternalInterface("loginSuccess",jb.toString());
                mGameWebView.bringToFront();
            }

            @Override
            public void onFailture(int errorCode, String msg) {
                Log.w("player Login", "登录失败");
                Message mes = new Message();
                mes.what = 7;
                mHandler.sendMessage(mes);

            }
        });

        // Stops the loading ticker as soon as login is requested, without waiting for its result.
        timeThread.interrupt();
        // Only the first login removes a view. removeViewAt(0) drops whatever child comes first in
        // the root RelativeLayout with id activity_main_yz, so the layout must keep the loading
        // overlay at index 0.
        if (hadLoadFlag){
            RelativeLayout relativeLayout = (RelativeLayout) findViewById(getResourceId("activity_main_yz", "id"));
            relativeLayout.removeViewAt(0);
            hadLoadFlag = false;
        }
    }

    /**
     * Success reports to the same loginSuccess page function as login. Failure sends message 2,
     * which reloads the page with changeAccountFlag set, so the retry is again an account change.
     */
    private void changeAccount() {

        SQwanCore.getInstance().changeAccount(this, new SQResultListener() {

            @Override
            public void onSuccess(Bundle bundle) {

                JSONObject jb = new JSONObject();
                try {
                    jb.put("token", bundle.getString("token"));
                    jb.put("gid",bundle.getString("gid"));
                    jb.put("pid",bundle.getString("pid"));
                } catch (JSONException e) {
                }

                callExternalInterface("loginSuccess",jb.toString());
            }

            @Override
            public void onFailture(int errorCode, String msg) {
                Message mes = new Message();
                mes.what = 2;
                mHandler.sendMessage(mes);
            }
        });
    }

    /**
     * Expects string keys orderid, goodnName, currencyname, svrid, svrname, extra, roleid and
     * rolename, and integer keys rolelvl, rmb and rate. Android's getInt also accepts numeric
     * strings such as "6", but a missing or non-numeric value throws JSONException and no payment
     * starts.
     */
    private void pay(String json) {
        try {
            JSONObject jb = new JSONObject(json);

            String orderId = jb.getString("orderid");
            String productname = jb.getString("goodnName");
            String productdesc = jb.getString("currencyname");
            String serverId = jb.getString("svrid");
            String serverName = jb.getString("svrname");
            String extra = jb.getString("extra");
            String roleId = jb.getString("roleid");
            String roleName = jb.getString("rolename");
            int roleLevel = jb.getInt("rolelvl");
            int price = jb.getInt("rmb");
            int rate = jb.getInt("rate");
            SQwanCore.getInstance().pay(this, orderId, productname, productdesc, serverId, serverName, extra, roleId,
                    roleName, roleLevel, price, rate, new SQResultListener() {

                        @Override
                        public void onSuccess(Bundle bundle) {
                        }

                        @Override
                        public void onFailture(int code, String msg) {
                            Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (JSONException e) {

        }
    }

    /**
     * Confirming the SDK exit dialog ends the process with System.exit(0); onFailture does
     * nothing, so the game keeps running.
     */
    private void showExit() {
        SQwanCore.getInstance().showExitDailog(this, new SQResultListener() {

            @Override
            public void onSuccess(Bundle bundle) {
                // 关闭游戏
                System.exit(0);
            }

            @Override
            public void onFailture(int code, String msg) {

            }
        });
    }

    /**
     * getString coerces numbers, so {"rolelvl":1} is sent as "1". roleLevelMTime is fixed at "-1"
     * for a newly created role, and any missing key throws JSONException so nothing is reported.
     */
    private void creatRole(String json) {
        try {
            JSONObject jb = new JSONObject(json);
            HashMap<String, String> infos = new HashMap<String, String>();
            infos.put("serverId", jb.getString("svrid"));
            infos.put("serverName", jb.getString("svrname"));
            infos.put("roleId", jb.getString("roleid"));
            infos.put("roleName", jb.getString("rolename"));
            infos.put("roleLevel", jb.getString("rolelvl"));
            infos.put("balance", jb.getString("gold"));
            infos.put("partyName", jb.getString("family"));
            infos.put("vipLevel", jb.getString("vip"));
            infos.put("roleCTime", jb.getString("createroletime"));
            infos.put("roleLevelMTime", "-1");
            SQwanCore.getInstance().creatRoleInfo(infos);

        } catch (JSONException e) {

        }

    }

    /**
     * Same key mapping as creatRole, but without roleCTime and roleLevelMTime.
     */
    private void submitData(String json) {
        try {
            JSONObject jb = new JSONObject(json);
            HashMap<String, String> infos = new HashMap<String, String>();
            infos.put("serverId", jb.getString("svrid"));
            infos.put("serverName", jb.getString("svrname"));
            infos.put("roleId", jb.getString("roleid"));
            infos.put("roleName", jb.getString("rolename"));
            infos.put("roleLevel", jb.getString("rolelvl"));
            infos.put("balance", jb.getString("gold"));
            infos.put("partyName", jb.getString("family"));
            infos.put("vipLevel", jb.getString("vip"));
            SQwanCore.getInstance().submitRoleInfo(infos);

        } catch (JSONException e) {

        }

    }

    /**
     * Same key mapping as creatRole, except that roleLevelMTime comes from lvlUpTime.
     */
    private void upgradeData(String json) {
        try {
            JSONObject jb = new JSONObject(json);
            HashMap<String, String> infos = new HashMap<String, String>();
            infos.put("serverId", jb.getString("svrid"));
            infos.put("serverName", jb.getString("svrname"));
            infos.put("roleId", jb.getString("roleid"));
            infos.put("roleName", jb.getString("rolename"));
            infos.put("roleLevel", jb.getString("rolelvl"));
            infos.put("balance", jb.getString("gold"));
            infos.put("partyName", jb.getString("family"));
            infos.put("vipLevel", jb.getString("vip"));
            infos.put("roleCTime", jb.getString("createroletime"));
            infos.put("roleLevelMTime", jb.getString("lvlUpTime"));
            SQwanCore.getInstance().upgradeRoleInfo(infos);

        } catch (JSONException e) {

        }
    }

    /**
     * Splits on '&' and passes the first two parts: "a&b&c" sends "a" and "b", so the input needs
     * at least one '&'.
     */
    private void submitStatisticsInfo(String str){
        String[] strary = str.split("&");
        SQwanCore.getInstance().submitStatisticsInfo(strary[0],strary[1]);
    }

    /**
     * Reads game id, partner and refer from the SDK config, keeps the config in the config field
     * and shows the three values in a toast.
     */
    private void getappconfig() {
        config = SQwanCore.getInstance().getAppConfig();

        String gid = config.getGameid();
        String pid = config.getPartner();
        String refer = config.getRefer();

        Toast.makeText(this, "gid:" + gid + " \npid:" + pid + "\nrefer:" + refer, Toast.LENGTH_LONG).show();
    }

    private void showSQWeb(String url){
        SQwanCore.getInstance().showSQWebDialog(url);
    }

    private void showPerformFeatureVPlayer() {
        SQwanCore.getInstance().performFeatureVPlayer();
    }

    private void showPersonal() {
        SQwanCore.getInstance().showSQPersonalDialog(MainActivity.this);
    }

    /**
     * 游戏暴露给Javascript可回调的方法
     */
    public class JsInterface {

        /**
         * Runs on the WebView's JavaScript bridge thread and hands this half of the login
         * rendezvous to mHandler as message 1; the json argument is not read.
         */
        @JavascriptInterface
        public void login(String json) {

            Message msg = new Message();
            msg.what = 1;
            mHandler.sendMessage(msg);

        }

        /**
         * Sends message 2, which reloads the page and marks the next login call as an account
         * change; str is not read.
         */
        @JavascriptInterface
        public void changeAccount(String str) {

            Message msg = new Message();
            msg.what = 2;
            mHandler.sendMessage(msg);

        }

        @JavascriptInterface
        public void pay(String json) {

            // The JSON string travels in msg.obj to pay() on the main thread.
            Message msg = new Message();
            msg.what = 3;
            msg.obj = json;
            mHandler.sendMessage(msg);

        }

        /**
         * Unlike login, pay, showSQWeb and performFeatureVPlayer, this call and the role,
         * statistics, config and personal calls below run directly on the bridge thread without
         * mHandler.
         */
        @JavascriptInterface
        public void showExit(String str) {
            MainActivity.this.showExit();
        }

        @JavascriptInterface
        public void creatRole(String json) {
            MainActivity.this.creatRole(json);
        }

        @JavascriptInterface
        public void submitData(String json) {
            MainActivity.this.submitData(json);
        }

        @JavascriptInterface
        public void upgradeData(String json) {
            MainActivity.this.upgradeData(json);
        }

        @JavascriptInterface
        public void submitStatisticsInfo(String str) {
            MainActivity.this.submitStatisticsInfo(str);
        }

        @JavascriptInterface
        public void getappconfig(String json) {
            MainActivity.this.getappconfig();
        }

        @JavascriptInterface
        public void showSQWeb(String url){
            // The URL travels in msg.obj to showSQWeb on the main thread.
            Message msg = new Message();
            msg.what = 5;
            msg.obj = url;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void performFeatureVPlayer(){
            Message msg = new Message();
            msg.what = 6;
            mHandler.sendMessage(msg);
        }

        @JavascriptInterface
        public void showPersonal(String url){
            MainActivity.this.showPersonal();
        }

        @JavascriptInterface
        public void hello(String msg) {
        }

        @JavascriptInterface
        public void hello2(String msg) {
            // Calls window.callJS("hello2") in the page through callExternalInterface, which posts
            // the call to the view because it is not on the main thread.
            callExternalInterface("callJS", "hello2");
        }
    }

    /**
     * 把在游戏中的所有JsInterface接口暴露给JS层，
     * window的ExternalInterface成员就指向了JsInterface类的对象
     */
    private void setExternalInterfaces() {
        // Exposed to page scripts as window.ExternalInterface, so each @JavascriptInterface method
        // of JsInterface can be called as ExternalInterface.name(arg).
        JsInterface js = new JsInterface();
        mGameWebView.addJavascriptInterface(js, "ExternalInterface");
    }

    private void startLoading(){
    }

    /**
     * Dot counter for the loading text: successive ticks give 1, 2, 3 and then wrap to 0, so the
     * text cycles through zero to three trailing dots once per second.
     */
    private int _loadState = 0;
    private void changeLoadText() {
        String dotStr = "正在前往龙城";
        _loadState++;
        if (_loadState > 3) {
            _loadState = 0;
        }
        for (int i = 0; i < _loadState; i++) {
            dotStr += ".";
        }
        // Looked up on every tick, and the update is skipped when findViewById returns null.
        TextView loadText = (TextView) findViewById(getResourceId("text_account1", "id"));
        if (loadText != null) {
            loadText.setText(dotStr);
        }
    }
}
