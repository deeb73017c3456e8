/*
 * Stand-in for the engine's HTTP result: the status, content type and message of one response.
 */
package com.uzmap.pkg.uzkit.request;

public class HttpResult {

    public int statusCode;
    public String contentType;
    String des;

    public boolean success() {
        return statusCode >= 200 && statusCode < 300;
    }

    public String getDes() {
        return des;
    }
}
