/*
 * Gets unit and object information, trying the cached JSON file first and falling back to an HTTP
 * GET when the file is missing or fails to apply. Parsed unit info and object info go to CoreLogic
 * through the ObjectEventListener methods, and a network answer that applies is then written to
 * the cache, replacing any earlier file. Each network request runs on HttpRequestTask with a
 * 10-second timeout posted to the main looper. Only object requests report failures and timeouts
 * to the listener; unit requests just log them.
 */
package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.Looper;

import com.dralelix.sdk.utils.DQLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches unit and object information, from the cache when present, else from the server, and
 * hands what parsed to CoreLogic.
 */
enum InfoRequester {

    MAIN_INSTANCE;

    private static final String API_URL = "https://server-api.example/api/v1/";

    private final ObjectEventListener listener = CoreLogic.MAIN_INSTANCE;

    void requestUnitInfo(String serial) {
        String cached = AppContext.MAIN_INSTANCE.readFile(StoragePaths.UNITS_INFO_DIR, serial + ".json");
        // A cached file that no longer parses or matches falls through to the network request
        // instead of being reported.
        if (cached != null && applyUnitInfo(serial, cached)) {
            DQLog.i("InfoRequester", "using cached info for unit with serial '" + serial + "'");
            return;
        }
        new InfoRequest(API_URL + "units/" + serial, StoragePaths.UNITS_INFO_DIR, serial, null).start();
    }

    void requestObjectInfo(String objectId) {
        String cached = AppContext.MAIN_INSTANCE.readFile(StoragePaths.OBJECTS_INFO_DIR, objectId + ".json");
        if (cached != null && applyObjectInfo(objectId, cached)) {
            DQLog.i("InfoRequester", "using cached info for object '" + objectId + "'");
            return;
        }
        new InfoRequest(API_URL + "objects/" + objectId, StoragePaths.OBJECTS_INFO_DIR, null, objectId).start();
    }

    private boolean applyUnitInfo(String serial, String body) {
        // parseStatusCode also yields 200 for a body without statusCode, as the parser tests show,
        // so such a body passes this check.
        if (ConfigurationParser.parseStatusCode(body) != 200)
            return false;
        try {
            JSONObject info = new JSONObject(body);
            // The answer has to be about the unit that was asked for; a mismatched serial is
            // logged and rejected.
            if (!serial.equals(info.getString("serialNumber"))) {
                DQLog.e("InfoRequester", "Info for unit " + info.getString("serialNumber") + " received for unit " + serial);
                return false;
            }
            // A missing objectId, hwModules or driverModules key throws JSONException, and the
            // info is rejected.
            listener.onUnitInfoReceived(serial, info.getString("objectId"),
                    toIntegers(info.getJSONArray("hwModules")), toIntegers(info.getJSONArray("driverModules")));
            return true;
        } catch (JSONException e) {
            DQLog.e("InfoRequester", "Invalid info for unit " + serial + ": " + e.getMessage());
            return false;
        }
    }

    private static List<Integer> toIntegers(JSONArray array) throws JSONException {
        List<Integer> integers = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            integers.add(array.getInt(i));
        }
        return integers;
    }

    private boolean applyObjectInfo(String objectId, String body) {
        // Uses findObject rather than getOrCreateObject, so info for an object that was reset or
        // never created is rejected.
        DQObject object = AppContext.MAIN_INSTANCE.findObject(objectId);
        if (object == null || !ConfigurationParser.parseObjectInfo(object, body))
            return false;
        listener.onObjectInfoReceived(object);
        return true;
    }

    /**
     * One request for a unit (serial set) or an object (objectId set), with a 10 s timeout.
     */
    private class InfoRequest implements HttpResponseListener, Runnable {
        private final String url;
        private final String cacheDir;
        private final String serial;
        private final String objectId;
        /**
         * Main-looper handler: the timeout runs there, and AsyncTask delivers HttpRequestTask's
         * result on the same thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());

        InfoRequest(String url, String cacheDir, String serial, String objectId) {
            this.url = url;
            this.cacheDir = cacheDir;
            this.serial = serial;
            this.objectId = objectId;
        }

        void start() {
            new HttpRequestTask(new HttpGet(url), this).execute();
            // The timeout is this request itself as a Runnable; the answer path removes it when it
            // arrives in time, and an answer arriving after the timeout is still applied.
            handler.postDelayed(this, 10000);
        }

        @Override
        public void onResponse(String url, HttpResponse httpResponse) {
            handler.removeCallbacks(this);
            String body;
            try {
                body = EntityUtils.toString(httpResponse.getEntity());
            } catch (IOException e) {
                onFailure(url, e.getMessage());
                return;
            }
            // Only one of serial and objectId is set for each request, so serial decides which
            // kind of info this is.
            boolean applied = serial != null ? applyUnitInfo(serial, body) : applyObjectInfo(objectId, body);
            if (applied) {
                // overwrite true replaces any earlier cached copy.
                AppContext.MAIN_INSTANCE.writeFile(cacheDir, (serial != null ? serial : objectId) + ".json", body, true);
            } else if (objectId != null) {
                // Only object requests report invalid info; for a unit request the failure ends
                // here.
                listener.onObjectError(objectId, new DQError(DQError.E_GENERIC, "Invalid info for object " + objectId));
            }
        }

        @Override
        public void onFailure(String url, String error) {
            handler.removeCallbacks(this);
            DQLog.e("InfoRequester", "Request " + url + " failed: " + error);
            if (objectId != null)
                listener.onObjectError(objectId, new DQError(DQError.E_GENERIC, error));
        }

        @Override
        public void run() {
            DQLog.e("InfoRequester", "Request " + url + " timed out");
            if (objectId != null)
                listener.onObjectError(objectId, new DQError(DQError.E_TIMEOUT, "InfoRequester.requestObjectInfo()"));
        }
    }
}
