/*
 * Performs one HTTP request through HttpURLConnection on an AsyncTask worker thread and reports
 * the outcome on the main thread. doInBackground returns either a BasicHttpResponse for a 2xx
 * status or a String message, and onPostExecute chooses the listener method by that type, so every
 * failure path has to produce a String.
 */
package com.dralelix.sdk.core;

import android.os.AsyncTask;

import com.dralelix.sdk.utils.ByteUtils;
import com.dralelix.sdk.utils.DQLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;

/**
 * Runs one HTTP request in the background and hands the result to the listener on the main
 * thread: a 2xx response with its whole body, otherwise a failure message.
 */
class HttpRequestTask extends AsyncTask<Void, Void, Object> {
    private final HttpUriRequest request;
    private final HttpResponseListener listener;

    HttpRequestTask(HttpUriRequest request, HttpResponseListener listener) {
        this.request = request;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            // Only the request's URI, method and headers are carried over to the connection.
            connection = (HttpURLConnection) request.getURI().toURL().openConnection();
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            int status = connection.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which can be null; the body
            // then stays empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = new byte[0];
            if (in != null) {
                body = ByteUtils.readAll(in);
                in.close();
            }
            // Any status outside 200–299, including a 3xx that reaches here, becomes a message of
            // code, reason phrase and body text.
            if (status < 200 || status >= 300) {
                return status + " " + connection.getResponseMessage() + ": " + new String(body, "UTF-8");
            }
            // The body was read in full before the connection is closed in finally, so the entity
            // stays readable afterwards.
            HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            ByteArrayEntity entity = new ByteArrayEntity(body);
            entity.setContentType(connection.getContentType());
            response.setEntity(entity);
            return response;
        } catch (IOException | RuntimeException e) {
            DQLog.e("HttpRequestTask", "Request to " + request.getURI() + " failed: " + e);
            // Runtime exceptions are caught as well, for instance a ClassCastException when the
            // URL does not open an HTTP connection, so the listener still gets a failure call.
            return e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        String url = request.getURI().toString();
        if (result instanceof HttpResponse) {
            listener.onResponse(url, (HttpResponse) result);
        } else {
            listener.onFailure(url, (String) result);
        }
    }
}
