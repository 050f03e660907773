/*
 * Checked exception for player failures that can carry an error code, a separate code for display,
 * an arbitrary data object and a map of extra details.
 */
package com.quaradex.camp.common;

import java.util.HashMap;
import java.util.Map;

public class CampPlayerException extends Exception {
    /**
     * Starts as an empty map so callers can add entries without a setter; setErrorExtras replaces
     * the map outright.
     */
    private Map<String, Object> errorExtras = new HashMap<>();
    public Object data;
    private String errorCode;
    private String errorCodeToDisplay;

    public CampPlayerException() {
        super();
    }

    public CampPlayerException(String message) {
        super(message);
    }

    public CampPlayerException(String message, Throwable cause) {
        super(message, cause);
    }

    public CampPlayerException(Throwable cause) {
        super(cause);
    }

    public Map<String, Object> getErrorExtras() {
        return errorExtras;
    }

    public void setErrorExtras(Map<String, Object> errorExtras) {
        this.errorExtras = errorExtras;
    }

    public Object getData() {
        return data;
    }

    /**
     * setData and setErrorCode return this so they can be chained onto construction, as in new
     * CampPlayerException(msg).setErrorCode(code); setErrorCodeToDisplay does not.
     */
    public CampPlayerException setData(Object data) {
        this.data = data;
        return this;
    }

    public CampPlayerException setErrorCode(String errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorCodeToDisplay() {
        return errorCodeToDisplay;
    }

    public void setErrorCodeToDisplay(String errorCodeToDisplay) {
        this.errorCodeToDisplay = errorCodeToDisplay;
    }

    /**
     * Only data is added here; the error codes and extras are left out of this string.
     */
    @Override
    public String toString() {
        return "CampPlayerException{" +
                "data=" + data +
                "} " + super.toString();
    }

}
