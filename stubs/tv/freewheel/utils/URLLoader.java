// Stand-in for FreeWheel AdManager's URLLoader: loads a URL off the main thread and reports the result on the main looper.
package tv.freewheel.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import tv.freewheel.utils.events.Event;
import tv.freewheel.utils.events.EventDispatcher;

/** Sends "URLLoader.Load.Complete" with the body, or "URLLoader.Load.Error", as data "message". */
public class URLLoader extends EventDispatcher {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void load(final URLRequest request, final double timeoutSeconds) {
        if (request == null) {
            report("URLLoader.Load.Error", "no request to load");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
                    int timeoutMs = (int) Math.max(1, timeoutSeconds * 1000);
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);
                    connection.setRequestMethod(request.method.name());
                    if (request.userAgent != null) {
                        connection.setRequestProperty("User-Agent", request.userAgent);
                    }
                    if (request.contentType != null) {
                        connection.setRequestProperty("Accept", request.contentType);
                    }
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        report("URLLoader.Load.Error", "HTTP " + code + " for " + request.url);
                        return;
                    }
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        report("URLLoader.Load.Complete", out.toString("UTF-8"));
                    }
                } catch (IOException | RuntimeException e) {
                    report("URLLoader.Load.Error", e.toString());
                }
            }
        }, "URLLoader").start();
    }

    private void report(final String type, final String message) {
        final HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("message", message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(new Event(type, data));
            }
        });
    }
}
