package com.pribelix.android.sdk.internal.tracking.event;

import com.pribelix.android.sdk.internal.log.Logger;
import com.pribelix.android.sdk.internal.network.HttpClient;
import com.pribelix.android.sdk.internal.network.PribelixEndpoints;
import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.settings.Validation;

import org.json.JSONObject;

/**
 * Sends app events to the app event endpoint. Every method logs and swallows POST failures, so
 * callers never learn whether an event was delivered.
 */
public class EventService {

    private Settings settings;
    private HttpClient httpClient;


    public EventService(Settings settings, HttpClient httpClient) {
        this.settings = settings;
        this.httpClient = httpClient;
    }


    /**
     * Register an app event from the last Phash open
     *
     * @param action The action
     * @param label  The label
     */

    public void registerAppEvent(String action, String label) {
        // This overload uses whatever phash settings currently hold, which may be empty if no push
        // was opened.
        PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
        JSONObject payload = payloadBuilder.constructAppEventPayloadObject(action, label, settings.getPhash());
        // Only the POST is guarded. An exception while building the payload reaches the caller.
        try {
            this.httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
        } catch (Exception ex) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

    /**
     * Register an app event with a given pHash
     *
     * @param action The action
     * @param label  The label
     * @param phash  The pHash
     */
    public void registerAppEvent(String action, String label, String phash) {
        PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
        JSONObject payload = payloadBuilder.constructAppEventPayloadObject(action, label, phash);
        try {
            this.httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
        } catch (Exception ex) {
            Logger.e("OLAL-Lib", "OlAndroidLibrary: ###ERROR### - Exception generated while making HTTP call to Pribelix.");
        }
    }

    /**
     * Call this method to register an app event for a specific Device UUID
     *
     * @param desiredDeviceUUID The uuid
     * @param action            The action
     * @param label             The label
     */
    public void registerAppEventForDevice(String desiredDeviceUUID, String action, String label) {
        // An invalid UUID drops the event silently, with nothing logged or stored.
        if (Validation.isValidDeviceUuid(desiredDeviceUUID)) {
            // The UUID is stored in settings while the payload is built, so the payload carries
            // it. The device's own UUID is put back after, for every later request.
            String deviceUuid = this.settings.getDeviceUuid();
            this.settings.setDeviceUuidKey(desiredDeviceUUID);
            PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
            JSONObject payload = payloadBuilder.constructAppEventPayloadObject(action, label, settings.getPhash());
            this.settings.setDeviceUuidKey(deviceUuid);
            try {
                this.httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
            } catch (Exception ex) {
                Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception generated while making HTTP call to Pribelix.");
            }
        }
    }

    /**
     * Call this method to register an app event for a specific Device UUID
     *
     * @param desiredDeviceUUID The uuid
     * @param action            The action
     * @param label             The label
     * @param phash             The pHash
     */
    public void registerAppEventForDevice(String desiredDeviceUUID, String action, String label, String phash) {
        if (Validation.isValidDeviceUuid(desiredDeviceUUID)) {
            String deviceUuid = this.settings.getDeviceUuid();
            this.settings.setDeviceUuidKey(desiredDeviceUUID);
            PayloadBuilder payloadBuilder = new PayloadBuilder(this.settings);
            JSONObject payload = payloadBuilder.constructAppEventPayloadObject(action, label, phash);
            this.settings.setDeviceUuidKey(deviceUuid);
            try {
                this.httpClient.httpPostWithPayload(PribelixEndpoints.appEventUrl, payload);
            } catch (Exception ex) {
                Logger.e("OLAL-Lib", "OlAndroidLibrary: Exception generated while making HTTP call to Pribelix.");
            }
        }
    }
}
