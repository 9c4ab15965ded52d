package com.dralelix.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.dralelix.sdk.utils.DQLog;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

/**
 * Runs one configuration fetch for a unit and hands the result or error to the callback. Each
 * instance is meant for a single request.
 */
class ConfigurationRequest implements HttpResponseListener {
    ConfigurationCallback listener = null;
    private DQUnit unit = null;
    private HttpRequestTask request = null;
    private TimeoutScheduler timeout = null;

    ConfigurationRequest(DQUnit unit, ConfigurationCallback listener) {
        DQLog.d("ConfigurationRequest", "Creating ConfigurationRequest for unit: " + unit.serial);
        //we set the user callback
        this.listener = listener;
        //we set the unit to which the request is related
        this.unit = unit;

        //timeout handling for this request
        timeout = new TimeoutScheduler(this, this.unit);
        HttpUriRequest httpRequest = new HttpGet("https://server-api.example/api/v1/units/" + unit.serial + "/configuration");
        String encoded = Base64.encodeToString(("USERNAME:PASSWORD").getBytes(), Base64.NO_WRAP);

        httpRequest.addHeader("Authorization", "Basic " + encoded);

        this.request = new HttpRequestTask(httpRequest, this);

    }

    /**
     * This method starts the http request object and its timeout
     */
    void start() {
        // The timeout starts after execute, so its clock includes the time spent dispatching the
        // request.
        request.execute();
        timeout.startTimeout();
    }

    /**
     * The timeout is cancelled first so that a late timeout cannot report an error after a
     * response has arrived.
     */
    @Override
    public void onResponse(String url, HttpResponse httpResponse) {

        //we cancel the timeout since we received something..
        timeout.cancelTimeout();

        try {
            String body = EntityUtils.toString(httpResponse.getEntity());
            listener.onConfigurationReceived(unit, body);
        } catch (ParseException | IOException | NullPointerException e) {
            // E_GENERIC marks local read failures, as distinct from the timeout code E_TIMEOUT. A
            // null entity ends up here through the caught NullPointerException.
            listener.onConfigurationError(unit, new DQError(DQError.E_GENERIC, e.getMessage()));
        }

    }

    @Override
    public void onFailure(String url, String error) {
        //canceling the current timeout
        timeout.cancelTimeout();

        DQError dqError = new DQError(DQError.E_GENERIC, error);
        listener.onConfigurationError(unit, dqError);
    }

    class TimeoutScheduler {

        private Handler handler = null;
        private TimeoutTask task = null;

        TimeoutScheduler(ConfigurationRequest configurationRequest, DQUnit unit) {
            this.task = new TimeoutTask(configurationRequest, unit);
            this.handler = new Handler(Looper.getMainLooper());
        }

        /**
         * Removing pending callbacks first keeps at most one timeout queued per task.
         */
        private void schedule(Handler handler, TimeoutTask task, int timoutInMillis) {
            handler.removeCallbacks(task);
            handler.postDelayed(task, timoutInMillis);
        }

        void startTimeout() {
            // The timeout is 10000 ms and runs on the main looper.
            schedule(handler, task, 10000);
        }

        void cancelTimeout() {
            handler.removeCallbacks(task);
        }

        class TimeoutTask implements Runnable {

            protected final ConfigurationRequest request;
            protected final DQUnit unit;

            TimeoutTask(ConfigurationRequest request, DQUnit unit) {
                this.request = request;
                this.unit = unit;
            }

            @Override
            public void run() {

                // The timeout cancels the HTTP task, so a late response no longer reaches the
                // listener.
                request.request.cancel(true);
                if (request.listener != null)
                    request.listener.onConfigurationError(unit, new DQError(DQError.E_TIMEOUT, " ConfiguirationRequest.performRequest()"));


            }
        }
    }
}
