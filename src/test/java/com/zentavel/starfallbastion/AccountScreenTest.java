/*
 * Robolectric tests of the ACCOUNT screen, driven through GameHarness. They tap the HUD buttons it
 * drew, type into the AlertDialogs those taps open, and await replies that arrive on other
 * threads, while direct StubServer calls set up or inspect the server side. They cover email-code
 * registration and sign-in with a cloud save pull, a refused code, teardown while a sign-in reply
 * is pending, sign-out, the Google redirect and its state check, invite codes, and the server
 * address setting. The helpers at the end find dialogs, fill their text fields in view-tree order,
 * press buttons and then idle the main looper so posted work runs before the asserts.
 */
package com.zentavel.starfallbastion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {
    /**
     * The progress endpoint for this game's slug, used to write a cloud save for the account from
     * outside the app.
     */
    private static final String SAVE = "/games/" + AgsApiClient.GAME_SLUG + "/progress";

    @Test public void registerAndCodeSignInGoOnlineAndPullTheCloudSave() throws Exception {
        String email = "ace@example.com";
        GameHarness g = openAccount();
        g.tap("SIGN IN");
        AlertDialog signIn = dialog();
        // Email and name go into the first two fields and the neutral button is pressed; the await
        // waits until a newer dialog has replaced this one as the latest.
        press(g, fill(signIn, email, "Ace"), AlertDialog.BUTTON_NEUTRAL);
        g.await(() -> dialog() != signIn);
        // Meanwhile another device of this account signs in and saves stage 9 without ads.
        String token = StubServer.call("POST", "/auth/verify", null, new JSONObject().put("email", email)
            .put("code", StubServer.server.lastCode(email))).getJSONObject("tokens").getString("accessToken");
        StubServer.call("PUT", SAVE, token, new JSONObject().put("noAdsForever", true)
            .put("saveData", new JSONObject().put("unlockedStage", 9).put("localCoins", 640)));
        // A second login request for the same email makes lastCode below return the code issued by
        // this request, not the one just sent to /auth/verify.
        StubServer.call("POST", "/auth/login", null, new JSONObject().put("email", email));

        // With one value, only the first field of the now-latest dialog, the code dialog, is
        // filled.
        press(g, fill(dialog(), StubServer.server.lastCode(email)), AlertDialog.BUTTON_POSITIVE);
        AgsApiClient api = g.world.api;
        // Waits for a recorded sync time; the stage, coin, version and ads checks below rely on
        // the pull having been applied.
        g.await(() -> api.getLastSyncMs() > 0);
        assertTrue(api.isOnlineSession());
        assertEquals("Ace", api.getUsername());
        // Stage 9, 640 coins and the no-ads flag all come from the save written with the other
        // token, not from this fresh device.
        assertEquals(9, g.world.unlockedStage);
        assertEquals(640, g.world.walletCoins);
        assertEquals(2, api.getSaveVersion());
        assertTrue(g.world.monetization.areAdsRemoved());
        // The first AdView found in the window is hidden once ads are removed.
        assertEquals(View.GONE, views(g.activity.getWindow().getDecorView(), AdView.class).get(0).getVisibility());
        assertTrue(g.labels().contains("SIGN OUT"));
    }

    @Test public void aWrongCodeIsRefusedWithTheServersMessage() throws Exception {
        StubServer.register("bea@example.com", "Bea");
        GameHarness g = askForCode("bea@example.com");
        press(g, fill(dialog(), "nope"), AlertDialog.BUTTON_POSITIVE);
        // The server's refusal text reaches the toast banner word for word, and the account stays
        // signed out.
        g.await(() -> "Wrong or expired code".equals(g.world.toastBanner));
        assertFalse(g.world.api.isLoggedIn());
        assertTrue(g.labels().contains("SIGN IN"));
    }

    @Test public void leavingTheGameWhileTheSignInAnswerIsOnItsWayDoesNotCrash() throws Exception {
        StubServer.register("eve@example.com", "Eve");
        GameHarness g = askForCode("eve@example.com");
        press(g, fill(dialog(), StubServer.server.lastCode("eve@example.com")), AlertDialog.BUTTON_POSITIVE);
        // The activity is torn down right after the code is sent, before the reply is handled; the
        // test passes if the reply still sets the toast without throwing.
        g.controller.pause().stop().destroy();
        // The answer still lands, and the calls it chains are dropped.
        g.await(() -> "Signed in as Eve".equals(g.world.toastBanner));
    }

    @Test public void signOutReturnsToGuest() throws Exception {
        // StubServer.signIn returns the app's prefs holding a saved session for Cyd, including the
        // user id used below.
        SharedPreferences prefs = StubServer.signIn("cyd@example.com", "Cyd");
        // A fresh last sync: no launch sync answers after the sign-out.
        prefs.edit().putBoolean("iap_ads_removed_starfall_" + prefs.getString("ags_user_id", ""), true)
            .putLong("ags_last_sync_ms", System.currentTimeMillis()).commit();
        GameHarness g = GameHarness.launchHome();
        g.tap("ACCOUNT");
        // The ads-removed flag is stored under a key ending in the user id, so it belongs to this
        // account, and sign-out is expected to drop it.
        assertTrue(g.world.monetization.areAdsRemoved());
        g.tap("SIGN OUT");
        assertFalse(g.world.api.isLoggedIn());
        assertFalse(g.world.monetization.areAdsRemoved());
        // The account's invite code goes with it.
        assertEquals("", g.world.api.getReferralCode());
        List<String> labels = g.labels();
        assertTrue(labels.contains("SIGN IN"));
        assertFalse(labels.contains("SIGN OUT"));
    }

    /**
     * Two rounds: a state that does not match the one saved by startGoogle is refused with no
     * sign-in, then the real state read from the browser intent signs in online.
     */
    @Test public void googleRedirectSignsInOnlineAndAForgedStateIsRefused() throws Exception {
        GameHarness g = openAccount();
        startGoogle(g);
        redirect(g, "code=dee&state=forged");
        assertEquals("Invalid Google OAuth session state. Please try again.", g.world.toastBanner);
        assertFalse(g.world.api.isLoggedIn());

        String state = startGoogle(g);
        // BACK is tapped between the browser launch and the redirect, and the last assert still
        // expects the account screen.
        g.tap("BACK");
        redirect(g, "code=dee&state=" + state);
        g.await(() -> g.world.api.getLastSyncMs() > 0);
        assertTrue(g.world.api.isOnlineSession());
        assertEquals("dee@example.com", g.world.api.getEmail());
        assertEquals(StarfallWorld.SCREEN_ACCOUNT, g.world.screen);
    }

    @Test public void anInviteClaimedBetweenTwoAccountsCreditsBothAndTheOwnCodeIsRefused() throws Exception {
        // Ann exists only on the server. Bob's session is written into the app prefs, so the
        // launched game runs as Bob.
        String annToken = StubServer.register("ann@example.com", "Ann").getJSONObject("tokens").getString("accessToken");
        String annCode = StubServer.call("GET", "/users/me/referral", annToken, null).getString("referralCode");
        String bobToken = StubServer.signIn("bob@example.com", "Bob").getString("ags_access_token", "");
        String bobCode = StubServer.call("GET", "/users/me/referral", bobToken, null).getString("referralCode");
        GameHarness g = openAccount();
        AgsApiClient api = g.world.api;
        // Waits until the app has fetched Bob's own invite code, which the self-invite check
        // needs.
        g.await(() -> api.getReferralCode().equals(bobCode));

        g.tap("ENTER CODE");
        // Bob's code typed in lower case is still refused as his own, and no await is needed, so
        // the refusal arrives with no wait for a server reply.
        press(g, fill(dialog(), bobCode.toLowerCase()), AlertDialog.BUTTON_POSITIVE);
        assertEquals("You cannot invite yourself!", g.world.toastBanner);
        g.tap("ENTER CODE");
        press(g, fill(dialog(), annCode), AlertDialog.BUTTON_POSITIVE);
        // Bob's cloud coins reach exactly the referee bonus once the claim of Ann's code is
        // processed.
        g.await(() -> api.getCloudCoins() == api.getRefereeBonus());
        assertTrue(api.isReferralClaimed());
        // The ENTER CODE button is still drawn but has no action after a claim.
        assertNull(g.button("ENTER CODE").action);
        assertEquals(1, StubServer.call("GET", "/users/me/referral", annToken, null).getInt("referralsCount"));
        // Ann, the referrer, sees one referral and the referrer bonus as spendable wallet coins.
        assertEquals(api.getReferrerBonus(), StubServer.call("GET", "/wallet", annToken, null).getInt("spendable"));
    }

    @Test public void aRefusedServerAddressKeepsTheOldOne() throws Exception {
        GameHarness g = openAccount();
        String old = g.world.api.getServerUrl();
        g.tap("SERVER");
        // A non-http scheme is refused; the old address stays and the toast explains why.
        press(g, fill(dialog(), "ftp://127.0.0.1:21"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(old, g.world.api.getServerUrl());
        assertTrue(g.world.toastBanner.startsWith("Refused address"));

        g.tap("SERVER");
        press(g, fill(dialog(), "http://127.0.0.1:9/"), AlertDialog.BUTTON_POSITIVE);
        g = g.restart();
        // The accepted address survives a restart with its trailing slash removed.
        assertEquals("http://127.0.0.1:9", g.world.api.getServerUrl());
    }

    private static GameHarness openAccount() throws Exception {
        // StubServer.appPrefs runs before launch; launch writes the closed local port as server
        // address only when the prefs hold none.
        StubServer.appPrefs();
        GameHarness g = GameHarness.launchHome();
        g.tap("ACCOUNT");
        g.draw();
        return g;
    }

    /** Asks for a sign-in code for email and returns with the code dialog open. */
    private static GameHarness askForCode(String email) throws Exception {
        GameHarness g = openAccount();
        g.tap("SIGN IN");
        AlertDialog signIn = dialog();
        press(g, fill(signIn, email), AlertDialog.BUTTON_POSITIVE);
        // Replies come on other threads, so await keeps idling the looper until a newer dialog is
        // the latest.
        g.await(() -> dialog() != signIn);
        return g;
    }

    /** Opens SIGN IN, taps the Google button and returns the state saved for the redirect. */
    private static String startGoogle(GameHarness g) {
        g.tap("SIGN IN");
        // The parent of the "Continue with Google" text is clicked, since the test treats that
        // parent as the clickable row.
        for (TextView t : views(dialog().getWindow().getDecorView(), TextView.class))
            if (t.getText().toString().equals("Continue with Google")) ((View) t.getParent()).performClick();
        // Robolectric records the browser launch instead of starting it; its URI's host and state
        // parameter show where the app sent the user.
        Intent browser = shadowOf(g.activity).getNextStartedActivity();
        assertEquals("accounts.google.com", browser.getData().getHost());
        return browser.getData().getQueryParameter("state");
    }

    private static void redirect(GameHarness g, String query) {
        // Delivers the redirect as a new VIEW intent to the running activity, the way a browser
        // return would.
        g.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(GoogleOAuthHelper.REDIRECT_URI + "?" + query)));
        g.idle();
    }

    private static AlertDialog dialog() { return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog(); }

    /** Types the values into the dialog's text fields in order. */
    private static AlertDialog fill(AlertDialog d, String... values) {
        List<EditText> fields = views(d.getWindow().getDecorView(), EditText.class);
        // Fields come in depth-first view order; passing more values than fields throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        return d;
    }

    private static void press(GameHarness g, AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs the work the button's listener posted before the caller asserts.
        g.idle();
    }

    /**
     * Pre-order depth-first search: the view itself first, then each child's subtree in child
     * order, so results follow layout order.
     */
    private static <T extends View> List<T> views(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(views(((ViewGroup) v).getChildAt(i), type));
        return out;
    }
}
