/*
 * Stand-in for the DraleLix API server (the real one can't be had here). Serves the files under
 * stubs/server/data: GET /api/v1/<path> answers data/<path>.json (HTTPS, 127.0.0.1:443) or
 * data/<path>.png (HTTP, 127.0.0.1:80); anything else is a 404 JSON error. The JVM reaches it as
 * server-api.example through -Djdk.net.hosts.file=stubs/server/hosts and trusts its self-signed
 * certificate through -Djavax.net.ssl.trustStore=stubs/server/trust.p12 (see pom.xml).
 */
package com.dralelix.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer {

    private static final File BASE = new File("stubs/server");
    private static final String PREFIX = "/api/v1/";

    /** Every path asked for, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    private static volatile String delayedPath = "";
    private static volatile long delayMillis;
    private static boolean started;

    private ApiServer() {
    }

    /** Starts both listeners once per JVM. */
    public static synchronized void start() throws Exception {
        if (started)
            return;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(BASE, "server.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> answer(exchange, ".json", "application/json; charset=utf-8"));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", exchange -> answer(exchange, ".png", "image/png"));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        started = true;
    }

    /** Makes the answers for paths containing pathPart wait this long, as a slow server would. */
    public static void setDelay(String pathPart, long millis) {
        delayedPath = pathPart;
        delayMillis = millis;
    }

    private static void answer(HttpExchange exchange, String extension, String type) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            Thread.sleep(path.contains(delayedPath) ? delayMillis : 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        File file = new File(BASE, "data/" + path.substring(Math.min(path.length(), PREFIX.length())) + extension);
        boolean found = "GET".equals(exchange.getRequestMethod()) && path.startsWith(PREFIX)
                && !path.contains("..") && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath())
                : ("{\"statusCode\": \"404\", \"error\": \"Not Found\", \"message\": \"No resource at " + path + "\"}")
                        .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", found ? type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
