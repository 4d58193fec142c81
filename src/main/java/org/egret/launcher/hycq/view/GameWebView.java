/*
 * X5 WebView with only the constructor that layout inflation calls, so it can be declared in XML.
 */
package org.egret.launcher.hycq.view;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * 游戏页面所在的 WebView，可由布局文件创建
 */
public class GameWebView extends WebView {

    public GameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
