/*
 * Holds the outcome of an HTTP call. It is either a failure with no body and code 0, meaning no
 * reply was obtained, or a received reply with its status code and body text, whatever that status
 * is.
 */
package app.sync;

public class HttpResponse {
    private boolean success;
    private String body;
    private int code;

    private HttpResponse(boolean success) {
        this.success = success;
    }

    public static HttpResponse failure() {
        return new HttpResponse(false);
    }

    public boolean matchesCode(int... codes) {
        // A failure never matches, so callers need not check isSuccess first; an empty list
        // matches nothing.
        if (!isSuccess()) return false;

        for(int aCode : codes) {
            if (code == aCode) return true;
        }

        return false;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public int getCode() {
        return code;
    }

    public HttpResponse(int code, String body) {
        this.success = true;
        this.code = code;
        this.body = body;
    }

}
