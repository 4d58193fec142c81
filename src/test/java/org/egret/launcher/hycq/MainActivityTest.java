package org.egret.launcher.hycq;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sqwan.msdk.SQwanCore;

import org.egret.launcher.hycq.view.GameWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String HOME = "https://game.example/sdk/index.php?";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private GameWebView openGame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity.findViewById(R.id.wb_main_game);
    }

    private ShadowWebView page(GameWebView game) {
        return shadowOf((android.webkit.WebView) game.getView());
    }

    private List<String> sdkLog() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SQwanCore")) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void startInitialisesSdkKeepsScreenOnHidesKeysAndShowsLoading() {
        assertTrue(sdkLog().contains("init YOUR_APP_KEY"));
        assertTrue(sdkLog().contains("sendLog 1.0"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View decor = activity.getWindow().getDecorView();
        assertEquals(5894, decor.getSystemUiVisibility());
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(5894, decor.getSystemUiVisibility());
        ViewGroup root = activity.findViewById(R.id.activity_main_yz);
        TextView text = activity.findViewById(R.id.text_account1);
        assertEquals(text.getParent(), root.getChildAt(0));
        assertEquals("正在前往龙城", text.getText().toString());
    }

    @Test
    public void loadingTextCyclesItsDotsEachSecond() throws InterruptedException {
        TextView text = activity.findViewById(R.id.text_account1);
        Set<String> seen = new TreeSet<>();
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
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(page(game).getLastLoadedUrl());
        openGame();
        assertTrue(page(game).getLastLoadedUrl().matches("https://game\\.example/sdk/index\\.php\\?\\d+"));
        assertTrue(page(game).getJavascriptInterface("ExternalInterface") instanceof MainActivity.JsInterface);
        assertTrue(game.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void lifecycleReachesSdk() {
        controller.pause().stop().restart().resume();
        activity.startActivityForResult(new android.content.Intent("pick"), 7);
        shadowOf(activity).receiveResult(new android.content.Intent("pick"), -1, null);
        controller.newIntent(new android.content.Intent("again"));
        controller.pause().stop().destroy();
        List<String> log = sdkLog();
        log.retainAll(List.of("onStart", "onRestart", "onResume", "onPause", "onStop", "onDestroy",
                "onActivityResult 7 -1"));
        assertEquals(List.of("onStart", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
                "onActivityResult 7 -1", "onPause", "onStop", "onDestroy"), log);
        assertTrue(sdkLog().stream().anyMatch(s -> s.startsWith("onNewIntent Intent { act=again")));
    }
}
