/*
 * Runs a top-up through the real screens on top of TaskFixture, using its bank, terminal, manager,
 * listener and its USER, TOKEN, CARD, PIN, ACCOUNT, CASH and SERIAL values. Before each test the
 * fixture's user is saved as signed in. Each flow opens MinipayBocActivity and follows the chain
 * of started intents by building every next screen from its intent, waiting on Volley and terminal
 * work with waitFor. Results are checked against the bank account and the terminal balance. The
 * last test leaves a reversal pending by running DoDepositTask directly, then checks that opening
 * the top-up screen clears and refunds it.
 */
package com.draneza.Zyecb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.lorvatix.mobile.sipkeyboard.SipBoxTest;
import com.quavovik.minipay.lib.business.task.DoDepositTask;
import com.quavovik.minipay.lib.business.task.TaskFixture;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import cfca.mobile.sip.SipBox;
import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

/**
 * The top-up as a user goes through it: the home tile's MinipayBocActivity, the PIN on the SIP
 * keyboard, the deposit, its result; the signed-in customer's card in the connected terminal.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopUpScreensTest extends TaskFixture {

    @Before
    public void signIn() {
        UserInfo user = new UserInfo();
        user.setUserID(USER);
        // "client-" plus the user id is the form of client id the bank issues at sign-in, as
        // LoginWebviewTest asserts.
        user.setClentId("client-" + USER);
        user.setAccessToken(TOKEN);
        new SharedPreferencesUtil(RuntimeEnvironment.getApplication()).saveUserInfo(user);
    }

    /** Idles the looper (bank answers come from Volley's threads) until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, then the condition is asserted so a timeout fails
        // instead of returning.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            TerminalHost.idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screen the activity started, as Android would start it. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, so each screen reads what the
        // previous one passed on.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** MinipayBocActivity opened from the home tile, once it has read the card. */
    private MinipayBocActivity openTopUp() throws Exception {
        Intent tile = new Intent(RuntimeEnvironment.getApplication(), MinipayBocActivity.class);
        MinipayBocActivity home = Robolectric.buildActivity(MinipayBocActivity.class, tile).setup().get();
        // A shown card number means the card has been read from the connected terminal.
        waitFor(() -> text(home, R.id.card_number).length() > 0);
        return home;
    }

    /** Amount and PIN typed, the deposit run: the result screen. */
    private Activity topUp(String amount, String pin) throws Exception {
        MinipayBocActivity home = openTopUp();
        ((EditText) home.findViewById(R.id.recharge_money)).setText(amount);
        home.findViewById(R.id.recharge_btn).performClick();
        Activity pinScreen = next(home);
        // isShown is false while the view or any ancestor is hidden, so this waits for the loading
        // overlay to go.
        waitFor(() -> !pinScreen.findViewById(R.id.loadingView).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SipBoxTest.type((SipBox) pinScreen.findViewById(R.id.boc_sipbox), pin);
        pinScreen.findViewById(R.id.start_btn).performClick();
        Activity doing = next(pinScreen);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The doing screen finishes once the deposit ends; the intent it started before finishing
        // is the result screen.
        waitFor(doing::isFinishing);
        return next(doing);
    }

    @Test
    public void amountAndPinLoadTheCard() throws Exception {
        Activity result = topUp("10.00", PIN);
        assertEquals(DepositSuccessActivity.class, result.getClass());
        assertEquals("10.00", text(result, R.id.boc_result_state));
        // 10.00 is 1000 cents. The balance of 123.45 shown before the top-up plus 10.00 gives
        // 133.45, and the account loses exactly the 1000 the terminal gains.
        assertEquals("133.45", text(result, R.id.ecash_balance));
        assertEquals(ACCOUNT - 1000, bank.account(CARD));
        assertEquals(CASH + 1000, terminal.getBalance());
    }

    @Test
    public void wrongPinEndsOnTheFailScreenWithTheBanksMessage() throws Exception {
        Activity result = topUp("10.00", "654321");
        assertEquals(DepositFailActivity.class, result.getClass());
        assertEquals(BankServer.WRONG_PIN, text(result, R.id.error_code));
        assertEquals("密码错误", text(result, R.id.error_message));
        // A wrong PIN leaves the account untouched and the result screen shows the bank's code and
        // message.
        assertEquals(ACCOUNT, bank.account(CARD));
    }

    @Test
    public void emptyAmountStaysOnTheTopUpScreen() throws Exception {
        MinipayBocActivity home = openTopUp();
        assertEquals("123.45", text(home, R.id.ecash_balance));
        home.findViewById(R.id.recharge_btn).performClick();
        // With no amount, nothing is started and only the input-error toast appears.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(home.getString(R.string.error_input_money), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pendingReversalIsClearedAndRefunded() throws Exception {
        // a load whose card write ended unknown: the account is debited, the terminal holds the reversal
        terminal.answerNextWriteUnknown();
        String random = serverRandom();
        // encryptPin returns the encrypted PIN and its random, passed to init next to the server
        // random they were made with.
        String[] pwd = encryptPin(PIN, random);
        DoDepositTask task = new DoDepositTask(manager);
        task.init(USER, TOKEN, CARD, 1000L, pwd[0], pwd[1], random, SERIAL);
        task.setOnListener(listener);
        task.start();
        await("error 2013");
        assertEquals(ACCOUNT - 1000, bank.account(CARD));

        Intent tile = new Intent(RuntimeEnvironment.getApplication(), MinipayBocActivity.class);
        MinipayBocActivity home = Robolectric.buildActivity(MinipayBocActivity.class, tile).setup().get();
        // peekNextStartedActivity leaves the intent queued, so next() can still take it.
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity correct = next(home);
        assertEquals(CorrectReverseActivity.class, correct.getClass());
        waitFor(correct::isFinishing);
        // Once the correction screen finishes, the terminal holds no reversal and both the account
        // and the terminal balance are back to their starting values.
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());
        assertEquals(ACCOUNT, bank.account(CARD));
        assertEquals(CASH, terminal.getBalance());
    }
}
