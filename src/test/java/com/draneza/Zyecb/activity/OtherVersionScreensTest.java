/*
 * Covers the deposit PIN screen and the deposit detail screen, each started with an intent built
 * here carrying the extras those screens read. The PIN test makes the first server-random request
 * fail and retries from the error view. It then types a PIN on the SipBox and checks that the next
 * intent carries the amount, the serial and an encrypted PIN the BankServer can turn back into the
 * typed digits. The detail tests connect a CardTerminal through TerminalHost and check the result
 * text for a finished and a failed load. The finished case then sends one raw command through the
 * app's ConnectionManager to see that it still answers.
 */
package com.draneza.Zyecb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.lorvatix.mobile.sipkeyboard.SipBoxTest;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import cfca.mobile.sip.SipBox;
import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

/** Another version's screens, started by an intent with the extras they read. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OtherVersionScreensTest {

    /** Idles (bank answers come from Volley's threads) until the view's visibility is as asked. */
    private static void awaitVisibility(View view, int visibility) throws InterruptedException {
        // Up to 250 rounds, about 5 s. Idling comes before the sleep so already queued work is
        // seen first, and the final assert reports expected against actual visibility on timeout.
        for (int i = 0; i < 250 && view.getVisibility() != visibility; i++) {
            TerminalHost.idle();
            Thread.sleep(20);
        }
        assertEquals(visibility, view.getVisibility());
    }

    @Test
    public void depositNewGetsServerRandomAndPassesTheEncryptedPinOn() throws Exception {
        BankServer bank = new BankServer();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BocDepositNewActivity.class)
                    .putExtra("extra.card.number", "6217000012345678901").putExtra("extra.recharge.money", 1050L)
                    .putExtra("extra.device.serial", "ZY00000001");
            // Refused before the screen is built, so the request it makes on start gets the
            // refusal and the retry view appears.
            bank.refuseNext("/ecash/serverRandom", "9999999", "系统忙");
            BocDepositNewActivity activity = Robolectric.buildActivity(BocDepositNewActivity.class, intent).setup().get();
            // The 1050 extra is shown as "10.50", the amount divided by 100 with two decimals.
            assertEquals("10.50", ((TextView) activity.findViewById(R.id.tran_amt_tx)).getText().toString());
            awaitVisibility(activity.findViewById(R.id.deposit_try_again), View.VISIBLE);
            TextView retry = activity.findViewById(R.id.loadingTx);
            assertEquals("获取数据失败，点击重试", retry.getText().toString());
            retry.performClick();
            // The refusal was one-shot, so the retried request succeeds and the loading view
            // hides.
            awaitVisibility(activity.findViewById(R.id.loadingView), View.GONE);
            // Advances the main looper's clock by 500 ms so delayed tasks queued by then run
            // before keys are typed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            SipBox sipBox = activity.findViewById(R.id.boc_sipbox);
            SipBoxTest.type(sipBox, "123456");
            activity.findViewById(R.id.start_btn).performClick();

            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(BocDepositDoingActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(1050L, next.getLongExtra("extra.recharge.money", 0));
            assertEquals("ZY00000001", next.getStringExtra("extra.device.serial"));
            // decryptPin needs the encrypted PIN, its random and the server random; getting
            // "123456" back shows all three extras were passed together.
            assertEquals("123456", BankServer.decryptPin(next.getStringExtra("extra.deposit.password"),
                    next.getStringExtra("extra.deposit.passwordrc"), next.getStringExtra("extra.server.rc")));
            assertTrue(activity.isFinishing());
        } finally {
            bank.stop();
        }
    }

    private static DepositDetailInfoActivity detail(Intent intent) {
        // The terminal is connected before the screen is built, so it is in place when the screen
        // starts.
        TerminalHost.connect(new CardTerminal("6217000012345678901", 12345, 500000, "ZY00000001"));
        DepositDetailInfoActivity activity = Robolectric.buildActivity(DepositDetailInfoActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), DepositDetailInfoActivity.class)).setup().get();
        TerminalHost.idle();
        return activity;
    }

    private static String text(DepositDetailInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailShowsAmountAndBalanceAfterAFinishedDeposit() throws Exception {
        DepositDetailInfoActivity activity = detail(new Intent().putExtra("stepFlag", "end").putExtra("resultFlag", true)
                .putExtra("tranAmt", 5000L));
        awaitVisibility(activity.findViewById(R.id.ecash_progerssBar), View.GONE);
        assertEquals("成功充值50.00元!", text(activity, R.id.boc_result_state));
        assertEquals("123.45", text(activity, R.id.cdbal_tx));

        // the answer reached the app's ConnectionManager too: it is still free and answers its own command
        final List<Object> answers = new ArrayList<>();
        // The handler is bound to the main looper, so replies are delivered when the looper is
        // idled in the loop below. what carries the 7 given as the request's id, and arg1 is
        // expected to be 0.
        ConnectionManager.BleRequestBean bean = new ConnectionManager.BleRequestBean(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                answers.add(msg.what + " " + msg.arg1);
                answers.add(msg.obj);
            }
        }, 7, ConnectionManager.TYPE_BLE);
        bean.request = "7A0A000100";
        ((AppContext) RuntimeEnvironment.getApplication()).getConnectionManager().requestMessage(bean);
        for (int i = 0; i < 250 && answers.isEmpty(); i++) {
            TerminalHost.idle();
            Thread.sleep(20);
        }
        assertEquals("7 0", answers.get(0));
        byte[] response = ((ConnectionManager.BleResponseBean) answers.get(1)).response;
        // Only the trailing two bytes of the reply are checked, and they must read "9000" as hex.
        assertEquals("9000", StringUtils.bytesToHex(response, response.length - 2, 2));
    }

    @Test
    public void detailShowsTheBanksMessageForAFailedLoad() throws Exception {
        // For a failed load, the responseMsg inside serviceResponse of the resultObject JSON is
        // shown in the balance field.
        DepositDetailInfoActivity activity = detail(new Intent().putExtra("stepFlag", "圈存")
                .putExtra("resultObject", "{\"serviceResponse\":{\"responseCode\":\"51C0101\",\"responseMsg\":\"密码错误\"}}"));
        assertEquals("充值失败", text(activity, R.id.boc_result_state));
        assertEquals("密码错误", text(activity, R.id.cdbal_tx));
    }
}
