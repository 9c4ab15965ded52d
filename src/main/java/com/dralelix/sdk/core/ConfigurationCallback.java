/*
 * Receives the outcome of a unit's configuration request: either the response text or an error.
 */
package com.dralelix.sdk.core;

interface ConfigurationCallback {
    void onConfigurationReceived(DQUnit unit, String configuration);

    void onConfigurationError(DQUnit unit, DQError error);
}
