/*
 * Runs a browser-based OAuth authorization-code sign-in with PKCE and turns the result into a game
 * account session. startSignIn stores a random verifier and state under two preference keys and
 * opens the authorization page. When the app is reopened through the redirect scheme,
 * handleRedirectUri reads and clears those keys, checks the state, exchanges the code for an ID
 * token on a background thread and passes the token to AgsApiClient. If that server login fails,
 * the token's payload claims are used to save an offline session instead.
 */
package com.zentavel.starfallbastion;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Google Sign-In via system browser and an Android redirect URI.
 */
public final class GoogleOAuthHelper {
    public static final String ANDROID_CLIENT_ID =
        "your-client-id.apps.googleusercontent.com";
    public static final String REDIRECT_SCHEME =
        "com.googleusercontent.apps.your-client-id";
    /**
     * The redirect URI must be the same string in the authorization request and in the token
     * exchange, since the OAuth token endpoint rejects a mismatch.
     */
    public static final String REDIRECT_URI = REDIRECT_SCHEME + ":/oauth2redirect";

    /**
     * These keys are written by startSignIn and read then removed by handleRedirectUri, so a
     * redirect that arrives without a prior startSignIn finds empty values and is rejected.
     */
    private static final String PREF_VERIFIER = "ags_google_pkce_verifier";
    private static final String PREF_STATE = "ags_google_oauth_state";

    private GoogleOAuthHelper() {}

    /**
     * Sizes are in dp multiplied by display density; at density 2.0 the horizontal padding is 28
     * px and the icon is 44 px square. A null onClick leaves the button clickable but inert.
     */
    public static LinearLayout buildGoogleButton(Context context, Runnable onClick) {
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout button = new LinearLayout(context);
        button.setOrientation(LinearLayout.HORIZONTAL);
        button.setGravity(Gravity.CENTER);
        int padH = (int) (14 * density);
        int padV = (int) (12 * density);
        int padR = (int) (16 * density);
        button.setPadding(padH, padV, padR, padV);
        button.setClickable(true);
        button.setFocusable(true);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(12 * density);
        // The stroke is at least 1 px, so it stays visible on screens with density below 1.
        background.setStroke((int) Math.max(1, density), Color.rgb(218, 220, 224));
        button.setBackground(background);

        GoogleGIconView icon = new GoogleGIconView(context);
        int iconSize = (int) (22 * density);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = (int) (12 * density);
        button.addView(icon, iconParams);

        TextView label = new TextView(context);
        label.setText("Continue with Google");
        label.setTextColor(Color.rgb(31, 31, 31));
        label.setTextSize(15);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        button.addView(label);

        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (onClick != null) onClick.run();
            }
        });
        return button;
    }

    /**
     * Must run before handleRedirectUri, because the verifier and state stored here are what the
     * redirect is checked against. Any failure, such as no app able to handle the view intent,
     * shows a toast instead of throwing.
     */
    public static void startSignIn(Context context, SharedPreferences prefs) {
        try {
            // 64 random bytes encode to 86 URL-safe characters with no padding, inside the 43 to
            // 128 length PKCE allows for a verifier; 24 bytes give a 32-character state.
            String verifier = randomUrlSafe(64);
            String state = randomUrlSafe(24);
            // commit() writes synchronously, so both values are persisted before the browser takes
            // the foreground.
            prefs.edit()
                .putString(PREF_VERIFIER, verifier)
                .putString(PREF_STATE, state)
                .commit();

            // The S256 challenge is the SHA-256 of the verifier's ASCII bytes in unpadded
            // base64url, which for the 32-byte hash is always 43 characters.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            String challenge = Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            // prompt=select_account shows the account chooser even when one account is already
            // signed in.
            Uri.Builder uri = Uri.parse("https://accounts.google.com/o/oauth2/v2/auth").buildUpon()
                .appendQueryParameter("client_id", ANDROID_CLIENT_ID)
                .appendQueryParameter("redirect_uri", REDIRECT_URI)
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("scope", "openid email profile")
                .appendQueryParameter("code_challenge", challenge)
                .appendQueryParameter("code_challenge_method", "S256")
                .appendQueryParameter("state", state)
                .appendQueryParameter("prompt", "select_account");

            Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "Google Sign-In error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the scheme is compared, so any URI with this scheme counts as a redirect whatever its
     * path or query.
     */
    public static boolean isGoogleRedirect(Uri uri) {
        return uri != null && REDIRECT_SCHEME.equals(uri.getScheme());
    }

    /**
     * The early checks run on the caller's thread and the token exchange on a single-use executor
     * thread. Failures thrown during the exchange reach cb through the main looper.
     */
    public static void handleRedirectUri(final Uri uri,
                                         SharedPreferences prefs,
                                         final AgsApiClient api,
                                         final AgsApiClient.ApiCallback cb) {
        if (!isGoogleRedirect(uri)) return;
        String error = uri.getQueryParameter("error");
        if (error != null && !error.isEmpty()) {
            if (cb != null) cb.onError("Google Sign-In canceled or refused: " + error);
            return;
        }
        final String code = uri.getQueryParameter("code");
        String state = uri.getQueryParameter("state");
        final String expectedState = prefs.getString(PREF_STATE, "");
        final String verifier = prefs.getString(PREF_VERIFIER, "");
        // The pair is removed before validation, so each stored verifier and state serve at most
        // one redirect; a repeated redirect finds empty values and fails.
        prefs.edit().remove(PREF_STATE).remove(PREF_VERIFIER).apply();

        // A null state never equals the stored string, so a redirect without a state parameter
        // fails here as well.
        if (code == null || code.isEmpty() || verifier.isEmpty() || !expectedState.equals(state)) {
            if (cb != null) cb.onError("Invalid Google OAuth session state. Please try again.");
            return;
        }

        // A new executor per call, shut down in the finally block once its single task ends.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            @Override public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL("https://oauth2.googleapis.com/token");
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(8000);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setDoOutput(true);
                    // Each field is URL-encoded on its own; no client secret is sent, and the
                    // code_verifier is what ties this exchange to the earlier challenge.
                    String body = "code=" + URLEncoder.encode(code, "UTF-8")
                        + "&client_id=" + URLEncoder.encode(ANDROID_CLIENT_ID, "UTF-8")
                        + "&code_verifier=" + URLEncoder.encode(verifier, "UTF-8")
                        + "&redirect_uri=" + URLEncoder.encode(REDIRECT_URI, "UTF-8")
                        + "&grant_type=authorization_code";
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    int status = conn.getResponseCode();
                    // Non-2xx responses are read from the error stream so the JSON error body can
                    // still be parsed. If that stream is null, the payload stays empty and the
                    // JSONObject constructor throws, ending in the catch block with the parser's
                    // message.
                    InputStream is = status >= 200 && status < 300
                        ? conn.getInputStream() : conn.getErrorStream();
                    StringBuilder payload = new StringBuilder();
                    if (is != null) {
                        // Lines are joined without separators, which leaves a JSON body unchanged
                        // in meaning.
                        try (BufferedReader reader = new BufferedReader(
                                new InputStreamReader(is, StandardCharsets.UTF_8))) {
                            String line;
                            while ((line = reader.readLine()) != null) payload.append(line);
                        }
                    }
                    JSONObject json = new JSONObject(payload.toString());
                    final String idToken = json.optString("id_token", "");
                    // The exchange fails if the status is outside 200 to 299 or id_token is
                    // missing; the message prefers error_description, then error, then a fixed
                    // text.
                    if (status < 200 || status >= 300 || idToken.isEmpty()) {
                        String msg = json.optString("error_description", json.optString("error", "Token exchange failed"));
                        throw new Exception(msg);
                    }

                    // On a server error the callback still reports success when an offline session
                    // can be built from the token's claims; only when that also fails does cb
                    // receive the server message.
                    api.loginWithGoogleIdToken(idToken, new AgsApiClient.ApiCallback() {
                        @Override public void onSuccess(JSONObject profile) {
                            if (cb != null) cb.onSuccess(profile);
                        }
                        @Override public void onError(String serverMsg) {
                            JSONObject offline = tryOfflineJwtSession(api, idToken);
                            if (offline != null && cb != null) cb.onSuccess(offline);
                            else if (cb != null) cb.onError(serverMsg);
                        }
                    });
                } catch (Exception e) {
                    if (cb != null) {
                        // The error callback is posted to the main looper, so it runs on the UI
                        // thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                cb.onError(e.getMessage() != null ? e.getMessage() : "Google login failed");
                            }
                        });
                    }
                } finally {
                    if (conn != null) conn.disconnect();
                    exec.shutdown();
                }
            }
        });
    }

    /**
     * Base64url-decodes the middle segment of the dot-separated token and parses it as JSON.
     * Returns null when there are fewer than two segments, when there is no email claim, or when
     * any step throws; name and sub default to empty strings.
     */
    private static JSONObject tryOfflineJwtSession(AgsApiClient api, String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return null;
            byte[] raw = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JSONObject claim = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            String email = claim.optString("email", "");
            if (email.isEmpty()) return null;
            String name = claim.optString("name", "");
            String subject = claim.optString("sub", "");
            return api.saveOfflineGoogleSession(email, name, subject);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * With padding dropped the result is ceil(bytes × 4 / 3) characters, e.g. 64 bytes give 86.
     */
    private static String randomUrlSafe(int bytes) {
        byte[] buffer = new byte[bytes];
        new SecureRandom().nextBytes(buffer);
        return Base64.encodeToString(buffer, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Draws four coloured stroke arcs and a horizontal bar, scaled from the shorter side of the
     * view.
     */
    private static final class GoogleGIconView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF arc = new RectF();

        GoogleGIconView(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float size = Math.min(w, h);
            // The stroke is 21% of the shorter side and the arc rectangle is inset by 60% of the
            // stroke, so the half stroke outside the rectangle stays inside the view; a 44 px view
            // gives a 9.24 px stroke and a 5.54 px inset.
            float thickness = size * 0.21f;
            float pad = thickness * 0.6f;
            arc.set(pad, pad, w - pad, h - pad);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(thickness);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setColor(Color.rgb(234, 67, 53));
            // Angles run clockwise from three o'clock. The sweeps cover -145 to -45, 145 to 215,
            // 45 to 145 and -20 to 45 degrees, leaving a gap between -45 and -20 beside the bar.
            canvas.drawArc(arc, -145f, 100f, false, paint);
            paint.setColor(Color.rgb(251, 188, 5));
            canvas.drawArc(arc, 145f, 70f, false, paint);
            paint.setColor(Color.rgb(52, 168, 83));
            canvas.drawArc(arc, 45f, 100f, false, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawArc(arc, -20f, 65f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            // The bar runs at mid-height from the centre to a little past the arc's right edge,
            // with a height of 90% of the stroke.
            float barY = h * 0.5f;
            canvas.drawRect(w * 0.5f, barY - thickness * 0.45f, w - pad + thickness * 0.35f,
                barY + thickness * 0.45f, paint);
        }
    }
}
