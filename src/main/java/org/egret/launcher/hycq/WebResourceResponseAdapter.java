/*
 * Builds an X5 WebResourceResponse from a platform one, passing over its mime type, encoding,
 * status, reason phrase, headers and data stream; null stays null, so the web view loads the
 * resource itself.
 */
package org.egret.launcher.hycq;

import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

/**
 * 把缓存库返回的系统 WebResourceResponse 转成 X5 内核的 WebResourceResponse
 */
public class WebResourceResponseAdapter {

    public static WebResourceResponse adapter(android.webkit.WebResourceResponse response) {
        if (response == null) {
            return null;
        }
        return new WebResourceResponse(response.getMimeType(), response.getEncoding(), response.getStatusCode(),
                response.getReasonPhrase(), response.getResponseHeaders(), response.getData());
    }
}
