// Stand-in for FreeWheel AdManager's URLRequest: what URLLoader loads.
package tv.freewheel.utils;

public class URLRequest {
    public enum Method { GET }

    public final String url;
    public final String userAgent;
    public final Method method;
    public final String contentType;
    public final String body;

    public URLRequest(String url, String userAgent, Method method, String contentType, String body) {
        this.url = url;
        this.userAgent = userAgent;
        this.method = method;
        this.contentType = contentType;
        this.body = body;
    }
}
