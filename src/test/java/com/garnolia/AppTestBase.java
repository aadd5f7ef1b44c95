package com.garnolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.garnolia.api.ApiClient;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.util.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app in its host, Robolectric, against the stub API server from stubs/: the server is
 * started on 127.0.0.1, both server settings point at it, and the VPN state service's binder is
 * registered, since Robolectric binds no service by itself.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected StubServer server;
    protected Application app;
    private final List<HttpServer> failingServers = new ArrayList<>();

    /** The seed the server starts from; a test class may hand it another one. */
    protected Path seed() {
        return Paths.get("stubs/server/seed.txt");
    }

    @Before
    public void startServer() throws IOException {
        server = StubServer.start(0, seed());
        ApiClient.ENDPOINT = server.url();
        UrlHelper.BASE_URL = server.url();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnStateService.class),
                Robolectric.setupService(VpnStateService.class).onBind(null));
    }

    @After
    public void stopServer() {
        server.stop();
        failingServers.forEach(failing -> failing.stop(0));
    }

    /**
     * Points the app's API at a server on 127.0.0.1 in trouble: it answers the paths given with
     * their JSON, closes the connection unanswered where the JSON is empty, and answers the rest
     * with 503 and no body. Returns the requests it gets.
     */
    protected List<String> failingServer(String... pathsAndAnswers) throws IOException {
        Map<String, String> answers = new HashMap<>();
        for (int i = 0; i < pathsAndAnswers.length; i += 2) {
            answers.put(pathsAndAnswers[i], pathsAndAnswers[i + 1]);
        }
        List<String> requests = Collections.synchronizedList(new ArrayList<>());
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            String answer = answers.get(exchange.getRequestURI().getPath());
            if ("".equals(answer)) {
                throw new IOException("connection dropped");
            }
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer == null ? 503 : 200, answer == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        failingServers.add(failing);
        ApiClient.ENDPOINT = "http://127.0.0.1:" + failing.getAddress().getPort() + "/";
        return requests;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("iZoneApp", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, as the app's callbacks arrive on it. */
    protected boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return met;
    }

    /** Runs the main looper for a while, so that the answers under way arrive. */
    protected void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    /** A GET to the stub server, as the app sends it; returns the answer's body. */
    protected String call(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + pathAndQuery.replaceFirst("^/", "")).openConnection();
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A user with a device on the server, signed in on this device as the sign-up leaves it: the
     * same calls EnterCodeFragment makes, then the preferences it and ThanksActivity write.
     */
    protected void signedIn(String number, String deviceId) throws IOException {
        call("adduser.json?check=YOUR_ADD_USER_CHECK_KEY&company=1&user=" + number + "&password=pw" + number);
        call("addportabledevice.json?apn=mobile&check=YOUR_CHECK_KEY&status=Active&DeviceOS=Android&PackageReference=FREE&PackageType=Limited"
                + "&Userid=" + number + "&Deviceudid=" + deviceId + "&DeviceName=Robolectric&DeviceVersion=35&Carrier=test&Country=us&proxyServer=" + "");
        prefs().edit().putString("Number", number).putString("DEVICE_ID", deviceId).putBoolean("IS_LOGGED_IN", true).commit();
    }
}
