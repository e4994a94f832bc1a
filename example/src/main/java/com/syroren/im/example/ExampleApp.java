/*
 * Runs a JUnit test that calls the HMR SDK in a fixed order: init, register a listener, open, send
 * a text to the same user, fetch online status, then close. Each asynchronous call reports through
 * a callback that counts down a one-shot latch. The test blocks on that latch through await(),
 * which keeps running the Robolectric main looper, where the SDK's callbacks are delivered. main()
 * only starts the test and turns its result into an exit code.
 */
package com.syroren.im.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syroren.im.Error;
import com.syroren.im.HMR;
import com.syroren.im.model.id.User;
import com.syroren.im.model.message.TextMessage;
import com.syroren.im.model.user.UserOnlineStatus;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Example app: initialises the SDK, opens as a user, sends itself a P2P text and prints what
 * HummerListener receives, fetches online status and closes, printing each result. It runs under
 * Robolectric (main() starts it through JUnit) with the native-core stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExampleApp {
    private static final long APP_ID = 1001;
    private static final long ME = 1;

    public static void main(String[] args) {
        // runClasses honours @RunWith, so the test gets Robolectric's Android environment even
        // when started from a plain main().
        org.junit.runner.Result result = JUnitCore.runClasses(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("failed: " + failure.getTrace());
        }
        // The exit code is 0 when the test passed and 1 otherwise, including when await() timed
        // out.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        HMR.init(RuntimeEnvironment.getApplication(), APP_ID);
        System.out.println("init: state " + HMR.getState() + ", core version " + HMR.getVersion());

        CountDownLatch received = new CountDownLatch(1);
        // The listener is added before open(), so any connection-state callback raised while
        // opening reaches it.
        HMR.addHummerListener(new HMR.HummerListener() {
            @Override
            public void onP2PTextMessageReceived(User user, TextMessage textMessage) {
                System.out.println("listener: P2P text from user " + user.getId() + ": " + textMessage.getText());
                // Opens the latch on the first P2P text. With the sender and receiver both ME,
                // this is the message sent below coming back.
                received.countDown();
            }

            @Override
            public void onConnectionStateChanged(HMR.ConnectionState from, HMR.ConnectionState to, String reason) {
                System.out.println("listener: connection " + from + " -> " + to + " (" + reason + ")");
            }

            @Override
            public void onHummerTokenWillExpired() {
                System.out.println("listener: token will expire");
            }

            @Override
            public void onForceoutOffline(int code, String message) {
                System.out.println("listener: kicked " + code + " " + message);
            }
        });

        // Done issues the call from its own constructor, passing itself as the completion, so its
        // latch exists before any callback can fire.
        await(new Done("open as user " + ME, c -> HMR.open(ME, "cn", "token-" + ME, c)).latch);
        System.out.println("state " + HMR.getState() + ", connection " + HMR.getConnectionState());

        TextMessage message = HMR.createTextMessage("Hello, me");
        await(new Done("send P2P text to myself", c -> HMR.sendP2PMessage(new User(ME), message, null, c)).latch);
        // The send's completion and the listener delivery are separate callbacks, so the test also
        // waits for the delivery.
        await(received);

        CountDownLatch fetched = new CountDownLatch(1);
        HMR.fetchUserOnlineStatus(Set.of(new User(ME), new User(2)), new HMR.CompletionArg<Set<UserOnlineStatus>>() {
            @Override
            public void onSuccess(Set<UserOnlineStatus> status) {
                for (UserOnlineStatus s : status) {
                    System.out.println("online status: user " + s.getUser().getId() + " " + s.getOnlineStatus());
                }
                // Both outcomes count down, so a failed fetch is printed and the test moves on to
                // close rather than timing out.
                fetched.countDown();
            }

            @Override
            public void onFailed(Error error) {
                System.out.println("online status: failed " + error);
                fetched.countDown();
            }
        });
        await(fetched);

        await(new Done("close", HMR::close).latch);
        System.out.println("state " + HMR.getState());
    }

    /** Prints how one call ended. */
    private static final class Done implements HMR.Completion {
        final CountDownLatch latch = new CountDownLatch(1);
        private final String what;

        /**
         * `what` is assigned before call.accept(this), so even a callback made during the call
         * prints the right label.
         */
        Done(String what, Consumer<HMR.Completion> call) {
            this.what = what;
            call.accept(this);
        }

        @Override
        public void onSuccess() {
            System.out.println(what + ": ok");
            latch.countDown();
        }

        @Override
        public void onFailed(Error error) {
            System.out.println(what + ": failed " + error);
            latch.countDown();
        }
    }

    /** Runs the main looper, where the SDK calls back, until the latch opens. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Robolectric runs the test on the main thread, so posted callbacks run only when idle()
        // drains the looper. The wait polls every 5 ms and drains it between polls.
        while (!latch.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                // Failing here ends the test, and main() then exits with 1.
                throw new IllegalStateException("no answer in 10 s");
            }
        }
        // One more drain runs any tasks queued around the countdown before the test takes its next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
