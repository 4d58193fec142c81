/*
 * Robolectric tests that drive MainActivity through its lifecycle, its ExternalInterface
 * JavaScript bridge, SDK listener callbacks, broadcasts and layout passes. They check the results
 * in three places: messages logged under the SQwanCore tag, the last URL the game web view loaded,
 * and toasts or dialogs. Each test starts from a freshly set-up activity, and the helpers advance
 * the main looper clock by two seconds so the game page has loaded before the bridge is fetched
 * from the underlying platform WebView. What the page was told is read from the last javascript:
 * URL that was loaded.
 */
package org.egret.launcher.hycq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sqwan.msdk.SQwanCore;
import com.sun.net.httpserver.HttpServer;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebViewClient;

import org.egret.launcher.hycq.view.GameWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Prefix of the game page URL. A number follows it as the query, so the tests recognise a
     * reload by this prefix and not by the full URL.
     */
    private static final String HOME = "https://game.example/sdk/index.php?";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start, post-create, resume and visible, so the SDK has already seen
        // onStart and onResume before any test body runs.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Moves the paused main looper's clock on by two seconds and runs every delayed task that
     * falls due in that span; the page loads only after this much time.
     */
    private GameWebView openGame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity.findViewById(R.id.wb_main_game);
    }

    /**
     * GameWebView is an X5 view, and getView() gives the view underneath it. The cast to the
     * platform WebView lets ShadowWebView report the loaded URLs and the registered interfaces.
     */
    private ShadowWebView page(GameWebView game) {
        return shadowOf((android.webkit.WebView) game.getView());
    }

    /**
     * The bridge is the object registered under the name ExternalInterface; the cast fails if the
     * registered object is another type.
     */
    private MainActivity.JsInterface js(GameWebView game) {
        return (MainActivity.JsInterface) page(game).getJavascriptInterface("ExternalInterface");
    }

    /**
     * Runs only the tasks already due on the main looper without moving its clock, so delayed
     * tasks stay pending.
     */
    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns a new list of the SQwanCore-tagged messages in logging order, so callers can filter
     * it without touching the log itself.
     */
    private List<String> sdkLog() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SQwanCore")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startInitialisesSdkKeepsScreenOnHidesKeysAndShowsLoading() {
        // Setup alone must already have called init and sendLog on the SDK.
        assertTrue(sdkLog().contains("init YOUR_APP_KEY"));
        assertTrue(sdkLog().contains("sendLog 1.0"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(5894, decor.getSystemUiVisibility());
        // The activity must reapply the system UI flags after they are cleared: dispatching a
        // change to 0 has to bring back the same value.
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(5894, decor.getSystemUiVisibility());
        ViewGroup root = activity.findViewById(R.id.activity_main_yz);
        TextView text = activity.findViewById(R.id.text_account1);
        // The loading text sits in the root layout's first child, and that child is higher on the
        // Z axis than the game web view, so it covers the page.
        assertEquals(text.getParent(), root.getChildAt(0));
        assertTrue(root.getChildAt(0).getZ() > activity.findViewById(R.id.wb_main_game).getZ());
        assertTrue(text.getText().toString().matches("正在前往龙城\\.{0,3}"));
    }

    @Test
    public void loadingTextCyclesItsDotsEachSecond() throws InterruptedException {
        TextView text = activity.findViewById(R.id.text_account1);
        Set<String> seen = new TreeSet<>();
        // The dots follow wall-clock time and not the looper clock. The loop therefore sleeps for
        // real in 50 ms steps and drains the main looper, stopping once all four variants are seen
        // or after eight seconds. The TreeSet makes the comparison ignore order.
        for (long end = System.currentTimeMillis() + 8000; seen.size() < 4 && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
            seen.add(text.getText().toString());
        }
        assertEquals(Set.of("正在前往龙城", "正在前往龙城.", "正在前往龙城..", "正在前往龙城..."), seen);
    }

    @Test
    public void gamePageOpensTwoSecondsAfterStart() {
        GameWebView game = activity.findViewById(R.id.wb_main_game);
        // At 1.9 seconds nothing may be loaded yet. openGame then adds two more seconds, which
        // passes the two-second mark.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(page(game).getLastLoadedUrl());
        openGame();
        // The URL must be HOME followed only by digits.
        assertTrue(page(game).getLastLoadedUrl().matches("https://game\\.example/sdk/index\\.php\\?\\d+"));
        assertTrue(page(game).getJavascriptInterface("ExternalInterface") instanceof MainActivity.JsInterface);
        assertTrue(game.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void lifecycleReachesSdk() {
        controller.pause().stop().restart().resume();
        activity.startActivityForResult(new android.content.Intent("pick"), 7);
        // Delivers result code -1, which is Activity.RESULT_OK, for request code 7.
        shadowOf(activity).receiveResult(new android.content.Intent("pick"), -1, null);
        controller.newIntent(new android.content.Intent("again"));
        controller.pause().stop().destroy();
        List<String> log = sdkLog();
        // retainAll drops init, sendLog and the onNewIntent entry, whose text holds the intent's
        // description, and keeps repeated entries in their order. The list starts with onStart and
        // onResume because setup() already ran them.
        log.retainAll(List.of("onStart", "onRestart", "onResume", "onPause", "onStop", "onDestroy",
                "onActivityResult 7 -1"));
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
                "onActivityResult 7 -1", "onPause", "onStop", "onDestroy"), log);
        // Checked by prefix because the Intent's toString text goes on past the action.
        assertTrue(sdkLog().stream().anyMatch(s -> s.startsWith("onNewIntent Intent { act=again")));
    }

    @Test
    public void loginSendsAccountToPageAndRemovesLoadingScreen() throws InterruptedException {
        GameWebView game = openGame();
        // SQwanCore answers login at once with a random UUID token and the gid and pid of its
        // config.
        js(game).login("{}");
        idle();
        // Removing the backslashes lets the escaped JSON string passed to loginSuccess be matched
        // as plain JSON: a 36-character token, with gid and pid both 1.
        String url = page(game).getLastLoadedUrl().replace("\\", "");
        assertTrue(url.matches("javascript:.*window\\['loginSuccess'\\]\\(\"\\{\"token\":\"[-0-9a-f]{36}\",\"gid\":\"1\",\"pid\":\"1\"}\"\\).*"));
        // After login the loading text must be gone from the view tree, and the game web view must
        // be the root's first child.
        assertNull(activity.findViewById(R.id.text_account1));
        assertEquals(game, ((ViewGroup) activity.findViewById(R.id.activity_main_yz)).getChildAt(0));
        // timeThread is a private field read by reflection, and the thread must have finished
        // within two seconds after login.
        Thread timeThread = ReflectionHelpers.getField(activity, "timeThread");
        timeThread.join(2000);
        assertFalse(timeThread.isAlive());
    }

    @Test
    public void changeAccountFromPageReloadsThenChangesAccountOnNextLogin() {
        GameWebView game = openGame();
        js(game).hello2("");
        // changeAccount from the page must reload HOME. The two logins that follow show that this
        // mode lasts for one login only: the first reaches the SDK's changeAccount and the second
        // reaches its plain login.
        js(game).changeAccount("");
        idle();
        assertTrue(page(game).getLastLoadedUrl().startsWith(HOME));
        js(game).login("{}");
        js(game).login("{}");
        idle();
        assertTrue(page(game).getLastLoadedUrl().contains("loginSuccess"));
        List<String> log = sdkLog();
        assertEquals(List.of("changeAccount", "login"), log.subList(log.size() - 2, log.size()));
    }

    @Test
    public void switchAccountFromSdkTellsPageOrReloadsInChangeAccountMode() {
        GameWebView game = openGame();
        android.os.Bundle account = new android.os.Bundle();
        account.putString("token", "t2");
        // Plays the SDK calling the switch-account listener the activity registered. The token
        // bundle must reach changeAccountSuccess as escaped JSON.
        SQwanCore.getInstance().switchAccountListener.onSuccess(account);
        assertTrue(page(game).getLastLoadedUrl().contains(
                "window['changeAccountSuccess'](\"{\\\"token\\\":\\\"t2\\\"}\")"));
        // A failure must toast its message and reload HOME, and the next login must then go
        // through changeAccount.
        SQwanCore.getInstance().switchAccountListener.onFailture(1, "gone");
        idle();
        assertEquals("悬浮窗切换账号失败:\n msg=gone", ShadowToast.getTextOfLatestToast());
        assertTrue(page(game).getLastLoadedUrl().startsWith(HOME));
        js(game).login("{}");
        idle();
        assertTrue(sdkLog().contains("changeAccount"));
    }

    @Test
    public void backToGameLoginReloadsPage() {
        GameWebView game = openGame();
        js(game).hello2("");
        // An empty bundle is enough: any success from this listener must reload HOME.
        SQwanCore.getInstance().backToGameLoginListener.onSuccess(new android.os.Bundle());
        idle();
        assertTrue(page(game).getLastLoadedUrl().startsWith(HOME));
    }

    @Test
    public void payGoesToSdkAndToastsUnpaidAnswerIgnoringMalformedJson() {
        GameWebView game = openGame();
        // Keys as the page sends them, goodnName included. The logged pay line fixes the order in
        // which they map to the SDK's pay arguments, ending with rolelvl, rmb and rate as
        // integers.
        js(game).pay("{\"orderid\":\"o1\",\"goodnName\":\"gem\",\"currencyname\":\"60 gems\",\"svrid\":\"s1\","
                + "\"svrname\":\"one\",\"extra\":\"x\",\"roleid\":\"r1\",\"rolename\":\"hero\",\"rolelvl\":9,"
                + "\"rmb\":6,\"rate\":10}");
        idle();
        assertTrue(sdkLog().contains("pay o1 gem 60 gems s1 one x r1 hero 9 6 10"));
        // The SQwanCore pay method always answers onFailture, and that message must appear as a
        // toast.
        assertEquals("unpaid: the billing stand-in takes no payment", ShadowToast.getTextOfLatestToast());
        int calls = sdkLog().size();
        // Neither truncated JSON nor an object that lacks most keys may reach the SDK or throw, so
        // the number of logged calls must not change.
        js(game).pay("{\"orderid\":");
        js(game).pay("{\"orderid\":\"o2\"}");
        idle();
        assertEquals(calls, sdkLog().size());
    }

    @Test
    public void roleReportsMapPageKeysAndIgnoreMissingFields() {
        MainActivity.JsInterface js = js(openGame());
        // Role fields shared by all three reports, with rolelvl, gold and vip sent as strings.
        String role = "\"svrid\":\"s1\",\"svrname\":\"one\",\"roleid\":\"r1\",\"rolename\":\"hero\",\"rolelvl\":\"9\","
                + "\"gold\":\"50\",\"family\":\"clan\",\"vip\":\"2\"";
        js.creatRole("{" + role + ",\"createroletime\":\"100\"}");
        js.submitData("{" + role + "}");
        js.upgradeData("{" + role + ",\"createroletime\":\"100\",\"lvlUpTime\":\"200\"}");
        // Five calls give only three RoleInfo entries: creatRole without createroletime and
        // upgradeData without lvlUpTime must both be dropped.
        js.creatRole("{" + role + "}");
        js.upgradeData("{" + role + ",\"createroletime\":\"100\"}");
        // Expected mapping: roleid to roleId, rolelvl to roleLevel, gold to balance, family to
        // partyName, vip to vipLevel, and svrid and svrname to serverId and serverName.
        String info = "roleId=r1, roleName=hero, roleLevel=9, balance=50, partyName=clan, vipLevel=2, serverId=s1, serverName=one";
        List<String> log = sdkLog();
        log.removeIf(s -> !s.contains("RoleInfo"));
        assertEquals(3, log.size());
        // Each key=value pair is checked on its own because the order of HashMap.toString is not
        // fixed.
        for (String part : info.split(", ")) {
            assertTrue(log.stream().allMatch(s -> s.contains(part)));
        }
        // Creation carries roleCTime and a roleLevelMTime of -1, submit carries no roleCTime, and
        // upgrade passes lvlUpTime on as roleLevelMTime.
        assertTrue(log.get(0).startsWith("creatRoleInfo") && log.get(0).contains("roleCTime=100")
                && log.get(0).contains("roleLevelMTime=-1"));
        assertTrue(log.get(1).startsWith("submitRoleInfo") && !log.get(1).contains("roleCTime"));
        assertTrue(log.get(2).startsWith("upgradeRoleInfo") && log.get(2).contains("roleLevelMTime=200"));
    }

    @Test
    public void pageStatisticsConfigAndSdkScreensReachSdk() {
        MainActivity.JsInterface js = js(openGame());
        // 'level&12' must be split at the ampersand into the key level and the value 12.
        js.submitStatisticsInfo("level&12");
        js.getappconfig("{}");
        // The toast shows the config's gid, pid and refer, with a space before the first line
        // break.
        assertEquals("gid:1 \npid:1\nrefer:stand-in", ShadowToast.getTextOfLatestToast());
        js.showSQWeb("https://help.example/");
        js.performFeatureVPlayer();
        js.showPersonal("");
        // The looper is drained so that any work these calls queued has run before the log is
        // read.
        idle();
        assertTrue(sdkLog().containsAll(List.of("submitStatisticsInfo level=12", "showSQWebDialog https://help.example/",
                "performFeatureVPlayer", "showSQPersonalDialog")));
    }

    @Test
    public void backKeyAndPageShowExitDialog() {
        // The back key must be consumed and open the SDK's exit dialog.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        js(openGame()).showExit("");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The page's showExit must open a new dialog and not reuse the dismissed one.
        assertFalse(dialog == ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void callsIntoPageAreLoadedOnUiThread() throws InterruptedException {
        GameWebView game = openGame();
        js(game).hello2("hi");
        // callJS gets only the method name, so the argument hi is not passed. If callJS is
        // missing, an error is logged in the page.
        assertEquals("javascript:if (window['callJS']) {window['callJS'](\"hello2\");} else {console.error('window[\"callJS\"] is undefined!');}",
                page(game).getLastLoadedUrl());
        // A call from a background thread must not load at once: the script is posted to the main
        // looper and appears only after idle().
        Thread other = new Thread(() -> activity.callExternalInterface("fromThread", "x"));
        other.start();
        other.join();
        assertFalse(page(game).getLastLoadedUrl().contains("fromThread"));
        idle();
        assertTrue(page(game).getLastLoadedUrl().contains("window['fromThread'](\"x\")"));
    }

    @Test
    public void staticFilesAreFetchedOnceThenServedFromCache() throws Exception {
        // Thread-safe because the handler runs on a server thread while the test reads the list.
        List<String> hits = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free loopback port. The handler records each hit with its
        // Referer and User-Agent and returns an 8-byte script.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/game/", exchange -> {
            hits.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Referer")
                    + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.getResponseHeaders().add("Content-Type", "application/javascript; charset=utf-8");
            exchange.sendResponseHeaders(200, 8);
            exchange.getResponseBody().write("var a=1;".getBytes());
            exchange.close();
        });
        server.start();
        try {
            GameWebView game = openGame();
            // The cache is emptied first so that entries left by earlier tests cannot hide a
            // fetch.
            activity.cleanCache(null);
            WebViewClient client = game.getWebViewClient();
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/game/";
            // A dynamic proxy implements the X5 request interface, and every method on it returns
            // the Uri, so only getUrl gives a meaningful answer.
            WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(base + "app.js"));
            // Both the string overload and the request overload must give the same body, with the
            // mime type and charset split out of the Content-Type header.
            for (WebResourceResponse response : List.of(client.shouldInterceptRequest(game, base + "app.js"),
                    client.shouldInterceptRequest(game, request))) {
                assertEquals("application/javascript", response.getMimeType());
                assertEquals("utf-8", response.getEncoding());
                assertEquals("var a=1;", new String(response.getData().readAllBytes()));
            }
            // One hit for two requests shows the second was served from the cache. That single
            // request carried the page's URL as Referer and the web view's user agent.
            assertEquals(List.of("/game/app.js " + page(game).getLastLoadedUrl() + " "
                    + game.getSettings().getUserAgentString()), hits);
            // index.php has no static-file extension, so the interceptor returns null and the web
            // view loads it itself.
            assertNull(client.shouldInterceptRequest(game, base + "index.php?1"));
            // After cleanCache the same file must be fetched again, which makes two hits.
            activity.cleanCache(null);
            client.shouldInterceptRequest(game, base + "app.js");
            assertEquals(2, hits.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void gameLinksLoadInPlaceAndOutsideLinksOpenInBrowser() {
        GameWebView game = openGame();
        // RED_DIRECT is static and outlives a test, so it is reset here first.
        MainActivity.RED_DIRECT = false;
        // Both a weixin scheme and a host other than game.example are taken over and return true.
        // A URL that only contains game.example in its path does not count as the game's host.
        assertTrue(game.getWebViewClient().shouldOverrideUrlLoading(game, "weixin://pay"));
        assertTrue(game.getWebViewClient().shouldOverrideUrlLoading(game, "https://elsewhere.example/game.example"));
        assertFalse(MainActivity.RED_DIRECT);
        // The next started activity must be a VIEW intent for the outside URL.
        android.content.Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/game.example", browser.getDataString());
        // A game.example URL returns false so the web view loads it in place, and only this case
        // sets RED_DIRECT.
        assertFalse(game.getWebViewClient().shouldOverrideUrlLoading(game, "https://game.example/next"));
        assertTrue(MainActivity.RED_DIRECT);
    }

    @Test
    public void screenOffPausesGameAndUserPresentResumesIt() {
        GameWebView game = openGame();
        // Goes to the receiver the activity registered. Screen off must pause the web view without
        // resuming it, and user present must then resume it.
        activity.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(page(game).wasOnPauseCalled());
        assertFalse(page(game).wasOnResumeCalled());
        activity.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(page(game).wasOnResumeCalled());
    }

    @Test
    public void contentFollowsVisibleHeightWhileKeyboardCoversScreen() {
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        int full = content.getRootView().getHeight();
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The display height is lowered to half the root height. A half-height gap is larger than
        // the quarter threshold, so the content's layout height must follow it and then return to
        // full.
        display.setHeight(full / 2);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full / 2, content.getLayoutParams().height);
        display.setHeight(full);
        content.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(full, content.getLayoutParams().height);
    }
}
