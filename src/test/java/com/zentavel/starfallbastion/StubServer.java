package com.zentavel.starfallbastion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import agsstub.AgsServerStub;

/**
 * Tests' access to the game server stand-in: {@link #start()} runs one per JVM and routes Google's
 * token host (oauth2.googleapis.com) to it; {@link #server} gives the codes it issued.
 */
public final class StubServer {
    public static final String PREFS = "ags_starfall_bastion_v1";
    public static AgsServerStub server;

    private StubServer() {}

    /** Starts the stand-in once and returns its base URL, e.g. http://127.0.0.1:40123. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            server = new AgsServerStub(0);
            // The handler below reads the address here, so a stand-in started by another class
            // loader of this JVM (another Robolectric sandbox) takes over the route.
            System.setProperty("agsstub.url", server.url());
            routeGoogleTokenHost();
        }
        return server.url();
    }

    /**
     * Installs, once per JVM, an https handler that sends oauth2.googleapis.com to the stand-in
     * and leaves every other https URL to the JDK's own handler (taken from a URL made before).
     */
    private static void routeGoogleTokenHost() throws Exception {
        final URL jdkHttps = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    if ("oauth2.googleapis.com".equalsIgnoreCase(u.getHost()))
                        return new URL(System.getProperty("agsstub.url") + u.getFile()).openConnection();
                    return new URL(jdkHttps, u.toExternalForm()).openConnection();
                }
            });
        } catch (Error factoryAlreadyDefined) {
            // Set by an earlier sandbox of this JVM; it follows the agsstub.url property.
        }
    }

    /** Prefs of the app, pointed at the stand-in (the game server address the app reads at start). */
    public static SharedPreferences appPrefs() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString("ags_server_url", start()).commit();
        return prefs;
    }

    /**
     * Registers the email on the stand-in with its emailed code and stores the session in the
     * app's prefs as a verified sign-in leaves it. Returns the prefs; call before MainActivity.
     */
    public static SharedPreferences signIn(String email, String username) throws Exception {
        JSONObject res = register(email, username);
        JSONObject tokens = res.getJSONObject("tokens"), user = res.getJSONObject("user");
        SharedPreferences prefs = appPrefs();
        prefs.edit().putString("ags_access_token", tokens.getString("accessToken"))
            .putString("ags_refresh_token", tokens.getString("refreshToken"))
            .putString("ags_email", user.getString("email")).putString("ags_username", user.getString("username"))
            .putString("ags_user_id", user.getString("id")).commit();
        return prefs;
    }

    /** Registers and verifies an account on the stand-in; returns its tokens and user. */
    public static JSONObject register(String email, String username) throws Exception {
        call("POST", "/auth/register", null, new JSONObject().put("email", email).put("username", username));
        return call("POST", "/auth/verify", null, new JSONObject().put("email", email).put("code", server.lastCode(email)));
    }

    /** One JSON call to the stand-in; a non-2xx answer throws with the server's message. */
    public static JSONObject call(String method, String path, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        }
        int code = c.getResponseCode();
        try (InputStream in = code < 300 ? c.getInputStream() : c.getErrorStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (code >= 300) throw new IOException(code + " " + json.getJSONObject("error").getString("message"));
            return json;
        }
    }

    /** Runs main-looper posts (the app's API callbacks) until the condition holds, for up to 5 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for the game server calls");
    }
}
