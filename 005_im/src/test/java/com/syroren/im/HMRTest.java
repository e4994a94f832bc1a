/*
 * Robolectric tests of the HMR facade. They cover open and close with state and current user, open
 * errors and a second init, options passed to the core, token refresh from strings, bytes and a
 * token provider, expiry and invalid-token listeners, state and connection listeners, logging
 * controls, peer-to-peer text, online status queries and service lookup. The stub Server stands in
 * for the core and pushes events such as expiry, kicks and incoming texts. Heard and Told turn
 * listener calls into strings so whole sequences compare as lists. tearDown unregisters Heard and
 * closes any open session.
 */
package com.syroren.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syroren.im.model.id.User;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.option.FetchStrategy;
import com.syroren.im.model.option.HummerOptions;
import com.syroren.im.model.user.UserOnlineStatus;
import com.syroren.im.model.user.UserOnlineStatus.OnlineStatus;
import com.syroren.im.service.BlacklistService;
import com.syroren.im.service.ChannelStateService;
import com.syroren.im.service.ChatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.core.Server;

@RunWith(RobolectricTestRunner.class)
public class HMRTest {
    /**
     * A fresh instance is made per test. Tests that need it register it themselves, and tearDown
     * removes it either way.
     */
    private final Heard heard = new Heard();

    @After
    public void tearDown() {
        HMR.removeHummerListener(heard);
        if (HMR.getMe() != null) {
            Sdk.close();
        }
    }

    /** What HummerListener was told, one line per call. */
    private static final class Heard implements HMR.HummerListener {
        /**
         * Callbacks append here while await checks contains, so a copy-on-write list is used.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onP2PTextMessageReceived(User user, TextMessage textMessage) {
            lines.add("text " + user.getId() + " " + textMessage.getText());
        }

        @Override
        public void onConnectionStateChanged(HMR.ConnectionState from, HMR.ConnectionState to, String reason) {
            lines.add("state " + from + ">" + to);
        }

        @Override
        public void onHummerTokenWillExpired() {
            lines.add("will expire");
        }

        @Override
        public void onForceoutOffline(int code, String message) {
            lines.add("kicked " + code + " " + message);
        }

        void await(String line) {
            // This waits for one specific line rather than a count, because connection-state lines
            // may be recorded as well.
            Sdk.await(() -> lines.contains(line));
        }
    }

    /** What TokenInvalidListener was told, one line per call. */
    private static final class Told implements HMR.TokenInvalidListener {
        final List<String> lines = new CopyOnWriteArrayList<>();

        @Override
        public void onHummerTokenInvalid(HMR.TokenInvalidCode code, String message) {
            // The code prints as its name, which gives lines such as "EXPIRED token expired" in
            // the assertions.
            lines.add(code + " " + message);
        }

        @Override
        public void onHummerPreviousTokenExpired() {
            lines.add("expired");
        }
    }

    /**
     * Opens with the fixed "cn" argument and returns the error the completion received, which is
     * null on success.
     */
    private static Error open(long uid, String token) {
        Sdk.Result result = new Sdk.Result();
        HMR.open(uid, "cn", token, result);
        return result.get();
    }

    @Test
    public void openAndClose() {
        Sdk.open(7);
        assertEquals(HMR.State.Opened, HMR.getState());
        assertEquals(7, HMR.getMe().getId());
        assertTrue(HMR.isMe(new User(7)));
        assertFalse(HMR.isMe(new User(8)));
        Sdk.Result result = new Sdk.Result();
        HMR.close(result);
        assertNull(result.get());
        assertEquals(HMR.State.Closed, HMR.getState());
        assertNull(HMR.getMe());
        // After close there is no current user, so isMe is false even for the former id 7.
        assertFalse(HMR.isMe(new User(7)));
    }

    @Test
    public void openErrors() {
        Sdk.init();
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), open(-1, "token").code);
        // The server refuses an empty token, and the SDK is closed again.
        assertEquals(ErrorEnum.INVALID_TOKEN_EXCEPTION.getCode(), open(8, "").code);
        assertEquals(HMR.State.Closed, HMR.getState());
        assertNull(HMR.getMe());
        Sdk.open(8);
        // Opening as user 9 while 8 is signed in fails with BAD_USER_ERROR, and 8 stays signed in.
        assertEquals(ErrorEnum.BAD_USER_ERROR.getCode(), open(9, "token-9").code);
        assertEquals(8, HMR.getMe().getId());
    }

    @Test
    public void secondInitIsRefused() {
        Sdk.open(10);
        // Neither init form changes anything once the SDK is open: the state and the user stay the
        // same.
        HMR.init(RuntimeEnvironment.getApplication(), 2002);
        HMR.init(RuntimeEnvironment.getApplication(), 2002, uid -> new byte[] {1});
        assertEquals(HMR.State.Opened, HMR.getState());
        assertEquals(10, HMR.getMe().getId());
    }

    @Test
    public void setHummerOptions() {
        HummerOptions options = new HummerOptions();
        options.setFetchStrategy(FetchStrategy.IGNORE_BEFORE);
        // The options are set before open because the stub records the strategy name the core
        // receives at login.
        HMR.setHummerOptions(options);
        Sdk.open(11);
        assertEquals("IgnoreBefore", Server.fetchStrategy());
        // The defaults are restored so later tests do not log in with IgnoreBefore.
        HMR.setHummerOptions(new HummerOptions());
    }

    @Test
    public void refreshTokens() {
        Sdk.open(12);
        Sdk.Result result = new Sdk.Result();
        HMR.refreshToken("token-a", result);
        assertNull(result.get());
        result = new Sdk.Result();
        HMR.refreshToken1("token-b", result);
        assertNull(result.get());
        byte[] binary = {0, (byte) 0xff, (byte) 0xc3, 7};
        result = new Sdk.Result();
        HMR.refreshToken1(binary, result);
        assertNull(result.get());
        // The server holds exactly the byte values passed to refreshToken1, so binary tokens are
        // not altered on the way.
        assertArrayEquals(binary, Server.token());

        // A refused refresh: refreshToken1 keeps the session, the deprecated refreshToken drops it.
        result = new Sdk.Result();
        HMR.refreshToken1("", result);
        assertEquals(ErrorEnum.INVALID_TOKEN_EXCEPTION.getCode(), result.get().code);
        assertEquals(HMR.State.Opened, HMR.getState());
        result = new Sdk.Result();
        HMR.refreshToken("", result);
        assertEquals(ErrorEnum.INVALID_TOKEN_EXCEPTION.getCode(), result.get().code);
        assertEquals(HMR.State.Closed, HMR.getState());
        assertNull(HMR.getMe());
        Sdk.close();
    }

    @Test
    public void tokenExpiryRefreshesThroughProvider() {
        Sdk.init();
        byte[][] tokens = {{1, (byte) 0x80, 2}, {3, (byte) 0xfe, 4}};
        AtomicInteger calls = new AtomicInteger();
        Sdk.Result result = new Sdk.Result();
        // The token is null and the provider supplies it. Math.min caps the index: call 0 gives
        // tokens[0], call 1 gives tokens[1], and call 2 gives min(2, 1) = 1, so tokens[1] again.
        HMR.open(13, "cn", null, uid -> tokens[Math.min(calls.getAndIncrement(), 1)], result);
        assertNull(result.get());
        assertArrayEquals(tokens[0], Server.token());
        Server.expireToken();
        // Expiry makes the SDK ask the provider again, and the test waits until the server holds
        // tokens[1].
        Sdk.await(() -> Arrays.equals(tokens[1], Server.token()));
    }

    @Test
    public void tokenInvalidAndWillExpireListeners() {
        Sdk.init();
        HMR.addHummerListener(heard);
        Told told = new Told();
        HMR.addTokenInvalidListener(told);
        // The provider has a token for the open only, so the expired one cannot be refreshed.
        AtomicInteger calls = new AtomicInteger();
        Sdk.Result result = new Sdk.Result();
        // The first provider call returns the login token and every later call returns null.
        HMR.open(14, "cn", null, uid -> calls.getAndIncrement() == 0 ? "token-14".getBytes() : null, result);
        assertNull(result.get());
        Server.warnTokenExpiry();
        // The expiry warning reaches HummerListener as "will expire", not the token-invalid
        // listener.
        heard.await("will expire");
        Server.expireToken();
        Sdk.await(() -> told.lines.size() == 2);
        // Both token-invalid callbacks are heard, onHummerTokenInvalid with EXPIRED first and then
        // onHummerPreviousTokenExpired.
        assertEquals(List.of("EXPIRED token expired", "expired"), told.lines);
        HMR.removeTokenInvalidListener(told);
    }

    @Test
    public void tokenInvalidListenersHearARefusedRefresh() {
        Sdk.init();
        Told told = new Told();
        HMR.addTokenInvalidListener(told);
        // The provider hands back the expired token, which the server refuses as invalid.
        Sdk.Result result = new Sdk.Result();
        // The provider returns the same bytes on every call, including after expiry.
        HMR.open(17, "cn", null, uid -> "token-17".getBytes(), result);
        assertNull(result.get());
        Server.expireToken();
        Sdk.await(() -> told.lines.size() == 2);
        // The outcome is the same as when the provider has no token at all.
        assertEquals(List.of("EXPIRED token expired", "expired"), told.lines);
        HMR.removeTokenInvalidListener(told);
    }

    @Test
    public void stateListener() {
        Sdk.init();
        // This is a plain list with no await, so the assertion expects every state change to be
        // delivered by the time close returns.
        List<String> states = new ArrayList<>();
        HMR.StateListener listener = (from, to) -> states.add(from + ">" + to);
        HMR.addStateListener(listener);
        Sdk.open(15);
        assertEquals(HMR.State.Opened, HMR.getState());
        Sdk.close();
        HMR.removeStateListener(listener);
        // The list opens with Closed>Closed before any real transition, followed by one entry per
        // step of open and close.
        assertEquals(List.of("Closed>Closed", "Closed>Opening", "Opening>Opened", "Opened>Closing", "Closing>Closed"),
                states);
    }

    @Test
    public void hummerListener() {
        Sdk.init();
        HMR.addHummerListener(heard);
        Sdk.open(16);
        assertEquals(HMR.ConnectionState.Connected, HMR.getConnectionState());
        // The stub server delivers a peer-to-peer text from user 17 to the signed-in user 16.
        Server.sendP2PText(17, 16, "hello from 17");
        heard.await("text 17 hello from 17");
        Server.kick(1, "logged in elsewhere");
        heard.await("kicked 1 logged in elsewhere");
        // The kick is heard as a drop to Disconnected before the kicked callback, and it leaves
        // the session Closed with no user.
        assertEquals(List.of("state Disconnected>Connecting", "state Connecting>Connected", "text 17 hello from 17",
                "state Connected>Disconnected", "kicked 1 logged in elsewhere"), heard.lines);
        assertEquals(HMR.State.Closed, HMR.getState());
        assertNull(HMR.getMe());
        assertEquals(HMR.ConnectionState.Disconnected, HMR.getConnectionState());
    }

    @Test
    public void version() {
        Sdk.init();
        // The version string is the one the stub core reports.
        assertEquals("stub-core-1.0", HMR.getVersion());
    }

    /**
     * Returns true when any line starts with the level and contains the text. An empty level
     * matches every prefix, so it checks the text on lines of any level.
     */
    private static boolean logged(List<String> lines, String level, String text) {
        return lines.stream().anyMatch(line -> line.startsWith(level) && line.contains(text));
    }

    @Test
    public void logging() {
        Sdk.init();
        List<String> lines = new CopyOnWriteArrayList<>();
        // The callback lines are prefixed with the level's name so that logged can match on it.
        assertTrue(HMR.setLogCallback((level, message) -> lines.add(level + " " + message)));
        assertTrue(HMR.setLogLevel(HMR.HMRLogLevel.HMR_LOG_LEVEL_INFO));
        assertTrue(HMR.setLoggerFilePath("/tmp/hmr-a"));
        // At INFO level, setLoggerFilePath itself logs an INFO line that names the new path.
        Sdk.await(() -> logged(lines, "HMR_LOG_LEVEL_INFO", "setLoggerFilePath: /tmp/hmr-a"));
        // Lines below the level are not sent: the INFO line of b would come before the ERROR line.
        assertTrue(HMR.setLogLevel(HMR.HMRLogLevel.HMR_LOG_LEVEL_ERROR));
        assertTrue(HMR.setLoggerFilePath("/tmp/hmr-b"));
        // An empty path is refused with false and logs an ERROR line, which the ERROR level still
        // lets through.
        assertFalse(HMR.setLoggerFilePath(""));
        Sdk.await(() -> logged(lines, "HMR_LOG_LEVEL_ERROR", "path must be not null"));
        // Checked with an empty level, so no line of any level mentions /tmp/hmr-b.
        assertFalse(logged(lines, "", "/tmp/hmr-b"));
        // A null level is refused with false.
        assertFalse(HMR.setLogLevel(null));
        assertTrue(HMR.uploadLogsManually("remark"));
        // The level and callback are reset so later tests do not log into this list.
        HMR.setLogLevel(HMR.HMRLogLevel.HMR_LOG_LEVEL_VERBOSE);
        HMR.setLogCallback(null);
    }

    @Test
    public void sendP2PText() {
        Sdk.init();
        HMR.addHummerListener(heard);
        Sdk.open(18);
        // The text message carries no target, which sendP2PMessage supplies.
        TextMessage message = HMR.createTextMessage("note to self");
        assertEquals("note to self", message.getText());
        Sdk.Result result = new Sdk.Result();
        // The message is sent to the signed-in user 18, so the listener hears it as a text from
        // 18.
        HMR.sendP2PMessage(new User(18), message, null, result);
        assertNull(result.get());
        heard.await("text 18 note to self");

        result = new Sdk.Result();
        HMR.sendP2PMessage(new User(-1), message, null, result);
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), result.get().code);
        Sdk.close();
        result = new Sdk.Result();
        HMR.sendP2PMessage(new User(19), message, null, result);
        // After close, even a valid user (19) gets UNAUTHORIZED_EXCEPTION.
        assertEquals(ErrorEnum.UNAUTHORIZED_EXCEPTION.getCode(), result.get().code);
    }

    @Test
    public void fetchUserOnlineStatus() {
        Sdk.open(20);
        Sdk.Value<Set<UserOnlineStatus>> value = new Sdk.Value<>();
        HMR.fetchUserOnlineStatus(Set.of(new User(20), new User(21)), value);
        // The result is a set, so it is mapped by id to compare without depending on order.
        Map<Long, OnlineStatus> status = new HashMap<>();
        for (UserOnlineStatus s : value.get()) {
            status.put(s.getUser().getId(), s.getOnlineStatus());
        }
        // The signed-in user 20 is online and 21 is offline.
        assertEquals(Map.of(20L, OnlineStatus.ONLINE, 21L, OnlineStatus.OFFLINE), status);

        value = new Sdk.Value<>();
        HMR.fetchUserOnlineStatus(Set.of(new User(-1)), value);
        // A single invalid user makes the whole request fail with INVALID_PARAMETER.
        assertEquals(ErrorEnum.INVALID_PARAMETER.getCode(), value.error().code);
        Sdk.close();
        value = new Sdk.Value<>();
        HMR.fetchUserOnlineStatus(Set.of(new User(21)), value);
        assertEquals(ErrorEnum.UNAUTHORIZED_EXCEPTION.getCode(), value.error().code);
    }

    @Test
    public void getService() {
        Sdk.init();
        assertNotNull(HMR.getService(ChatService.class));
        assertNotNull(HMR.getService(BlacklistService.class));
        assertNotNull(HMR.getService(ChannelStateService.class));
        // A class that is not a service gives null instead of throwing.
        assertNull(HMR.getService(Runnable.class));
    }
}
