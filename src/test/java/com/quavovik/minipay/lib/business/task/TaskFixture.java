/*
 * Builds the shared setup for the task tests. BankServer holds one customer with a bound card
 * carrying ACCOUNT, and CardTerminal holds the same card with CASH, connected through TerminalHost
 * to supply the ConnectionManager that tasks use. Tasks report through listener, which turns
 * callbacks into strings in events, and await pumps the looper until a given string appears. A
 * typical test fetches a random with serverRandom, encrypts a PIN with encryptPin, starts a task
 * and awaits its outcome.
 */
package com.quavovik.minipay.lib.business.task;

import static org.junit.Assert.assertTrue;

import com.quavovik.minipay.lib.communication.ConnectionManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;

import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

/** A signed-in customer with a bound card at the bank stand-in, the same card in a connected terminal stand-in. */
public abstract class TaskFixture {
    protected static final String USER = "u1001", TOKEN = "token-1", CARD = "6217000012345678901", PIN = "123456",
            SERIAL = "ZY00000001";
    /**
     * Tests state later amounts as offsets from these, for example ACCOUNT - 1000 and CASH + 1000
     * after a deposit of 1000.
     */
    protected static final long ACCOUNT = 100000, CASH = 12345;
    /** The SIP cryptor's public key (X.509): the one in stubs/main/java/com/lorvatix/mobile/sipcryptor/SipCryptorJni.java. */
    private static final String SIP_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNUEIonmR5qVy9F6aHo4zVipBWRyzcwgmCfUvS98U"
            + "/YEvQiUnau2djaTIJq6DAgojf6E5/o4oW4fXEBU/9RJp7q6JsPW9ELQ/VqpttZNQ/5pyRYYiSND3j2eEeAxsy6IsLoc5AR+Q9ZXIhibj3z8n"
            + "+iYvQ+qQAJIWCixh/Ido5SwIDAQAB";

    protected BankServer bank;
    protected CardTerminal terminal;
    protected ConnectionManager manager;
    /**
     * Events pile up across tasks in a test until something clears them, so a contains check can
     * match an event left by an earlier task.
     */
    protected final List<String> events = new ArrayList<>();
    protected final BaseTask.OnTaskListener listener = new BaseTask.OnTaskListener() {
        public void onSuccess() {
            events.add("ok");
        }

        public void onError(int code) {
            events.add("error " + code);
        }

        public void onStateChange(int state) {
            events.add("state " + state);
        }
    };

    @Before
    public void setUpStandIns() throws Exception {
        bank = new BankServer();
        bank.addCustomer(USER, "secret", TOKEN, "张", "三");
        bank.bindCard(USER, CARD, PIN, ACCOUNT);
        // 500000 is the card's cash limit, which TerminalTasksTest reads back through
        // getCashMaxLimit.
        terminal = new CardTerminal(CARD, CASH, 500000, SERIAL);
        manager = TerminalHost.connect(terminal).getConnectionManager();
    }

    @After
    public void stopBank() {
        bank.stop();
    }

    /** Runs the looper (bank answers come from Volley's threads) until the listener heard this event. */
    protected void await(String event) throws InterruptedException {
        // Up to 500 rounds with a 20 ms sleep bound the wait to about 10 seconds plus idling time.
        // The sleep is skipped once the event has arrived.
        for (int i = 0; i < 500 && !events.contains(event); i++) {
            TerminalHost.idle();
            if (!events.contains(event)) {
                Thread.sleep(20);
            }
        }
        // The message lists every event heard so far, which shows the path a task took when the
        // expected event never came.
        assertTrue(event + " in " + events, events.contains(event));
    }

    /** A fresh server random from the bank (GetRandomNumTask); events are cleared before and after. */
    protected String serverRandom() throws Exception {
        GetRandomNumTask task = new GetRandomNumTask(manager);
        task.init(USER, TOKEN);
        task.setOnListener(listener);
        // Clearing before start makes the await below wait for this task's ok. Clearing after it
        // stops that ok from satisfying the caller's next await.
        events.clear();
        task.start();
        await("ok");
        events.clear();
        return task.getmServerRandom();
    }

    /** CardPwd and CardPwd_RC as the SIP cryptor makes them for this PIN and server random. */
    protected static String[] encryptPin(String pin, String serverRandom) throws Exception {
        // A random 16-byte client value is sealed with RSA under the public key. The AES key is
        // the first 16 bytes of SHA-256 over the client random followed by the server random, so a
        // receiver must recover the client value and hash it with the same server random.
        byte[] clientRandom = new byte[16];
        new SecureRandom().nextBytes(clientRandom);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(SIP_PUBLIC_KEY))));
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(clientRandom);
        sha.update(serverRandom.getBytes(StandardCharsets.UTF_8));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(sha.digest(), 16), "AES"));
        // Index 0 is the AES-encrypted PIN and index 1 is the RSA-encrypted client random, both
        // Base64. Callers pass them to tasks in that order.
        return new String[] {Base64.getEncoder().encodeToString(aes.doFinal(pin.getBytes(StandardCharsets.UTF_8))),
                Base64.getEncoder().encodeToString(rsa.doFinal(clientRandom))};
    }
}
