/*
 * Stand-in for the web view cache library's interceptor, which no registry serves: a small working
 * replacement. Static files of the page (js, css, images, json, ...) are fetched over HTTP once, with the
 * page as referer and the web view's user agent, and served from memory after that; any other URL
 * answers null, so the web view loads it itself.
 */
package ren.yale.android.cachewebviewlib;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebViewCacheInterceptorInst {

    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();
    private static final List<String> STATIC_EXTENSIONS =
            Arrays.asList("js", "css", "png", "jpg", "jpeg", "gif", "webp", "json", "mp3", "ttf");

    /**
     * Entries live only in this object's memory and are lost when the process ends, unlike the
     * library, which keeps its cache in files on disk.
     */
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();
    private String pageUrl;
    private String userAgent;

    private static class Cached {
        String mimeType;
        String encoding;
        byte[] data;
    }

    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public void loadUrl(String url, String userAgent) {
        this.pageUrl = url;
        this.userAgent = userAgent;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        return interceptRequest(request.getUrl().toString());
    }

    public WebResourceResponse interceptRequest(String url) {
        String path = Uri.parse(url).getPath();
        String extension = path == null ? "" : path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        if (!STATIC_EXTENSIONS.contains(extension)) {
            return null;
        }
        Cached cached = cache.get(url);
        if (cached == null) {
            cached = fetch(url);
            if (cached == null) {
                return null;
            }
            cache.put(url, cached);
        }
        return new WebResourceResponse(cached.mimeType, cached.encoding, new ByteArrayInputStream(cached.data));
    }

    public void clearCache() {
        cache.clear();
    }

    private Cached fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (pageUrl != null) {
                connection.setRequestProperty("Referer", pageUrl);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            }
            Cached cached = new Cached();
            String[] type = String.valueOf(connection.getContentType()).split(";\\s*charset=");
            cached.mimeType = type[0].trim();
            cached.encoding = type.length > 1 ? type[1].trim() : null;
            cached.data = out.toByteArray();
            return cached;
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
