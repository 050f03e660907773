// Stand-in for Adobe Pass AccessEnabler's status report: an id and a message.
package com.adobe.adobepass.accessenabler.api.callback.model;

public class AdvancedStatus {
    private final String id;
    private final String message;

    public AdvancedStatus(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
