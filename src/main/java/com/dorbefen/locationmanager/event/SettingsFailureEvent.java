/*
 * Carries a settings failure's message and details to EventBus subscribers, such as the tests'
 * onFailure handlers.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {

    public final String message;
    public final String details;

    public SettingsFailureEvent(String message, String details) {
        this.message = message;
        this.details = details;
    }
}
