package com.torlarix.loadtime;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.android.volley.NetworkDispatcher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.ApiServer;

/**
 * Starts the stand-in server (stubs/server) in the test's own process with fresh data, signs in
 * as shop account 1 and keeps the session where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    static final String API = "http://127.0.0.1:8080/api";
    static final String SHOP_PHONE = "01711000001";
    static final String SHOP_PASSWORD = "shop1234";

    ApiServer server;
    String session;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(8080, Paths.get("stubs/server"));
        JSONObject login = api("login", "login_phone", SHOP_PHONE, "login_password", SHOP_PASSWORD);
        session = "user_id=" + login.getString("user_id") + "&user_key=" + login.getString("user_key");
        RuntimeEnvironment.getApplication().getSharedPreferences("UserSession", Context.MODE_PRIVATE).edit()
                .putString("user_id", login.getString("user_id"))
                .putString("user_key", login.getString("user_key"))
                .commit();
    }

    /** Posts a page to the stand-in server as the signed-in shop and returns its JSON answer. */
    JSONObject api(String page, String... params) throws Exception {
        StringBuilder body = new StringBuilder(session == null ? "" : session);
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(API + "?page=" + page).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new JSONObject(bytes.toString("UTF-8"));
        }
    }

    void addCustomer(String name, String phone, String address) throws Exception {
        api("baki_customer_add", "cus_name", name, "cus_phone", phone, "cus_address", address);
    }

    void addCategory(String name) throws Exception {
        api("baki_category_add", "baki_category_name", name, "baki_category_color", "#4CAF50");
    }

    void addEntry(String phone, String type, String amount, String category, String note) throws Exception {
        api("save_baki_entry", "cus_phone", phone, "type", type, "amount", amount, "category", category, "note", note);
    }

    /** Runs the main looper (where Volley answers) until the condition holds, for a few seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(8).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.nanoTime() < end);
            Thread.sleep(15);
        }
    }

    /** Fails when the app has started more than one Volley request queue (each runs 4 network threads). */
    static void assertOneRequestQueue() {
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass() == NetworkDispatcher.class).count() <= 4);
    }

    /** Lets any answer already on its way arrive, for when nothing should change. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(15);
        }
    }
}
