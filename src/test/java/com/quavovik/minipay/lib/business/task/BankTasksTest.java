/*
 * Runs bank-side tasks against BankServer through TaskFixture. It covers the balance query with a
 * right and a wrong PIN, listing bound cards with a valid and an expired token, and downloading an
 * update file by URL. Each task is started, its listener event is awaited, and then its getters
 * are checked.
 */
package com.quavovik.minipay.lib.business.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavovik.minipay.lib.business.bean.CustCardBean;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.communication.net.DownLoadUpFileRequest;
import com.quavovik.minipay.lib.communication.net.HttpHelper;

import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BankServer;

@RunWith(RobolectricTestRunner.class)
public class BankTasksTest extends TaskFixture {

    /**
     * Fetches a server random, sets it on the task and encrypts the PIN with that same random. The
     * AES key in encryptPin is derived from it, so the values must match.
     */
    private GetAccountMoneyTask accountMoney(String pin) throws Exception {
        String random = serverRandom();
        GetAccountMoneyTask task = new GetAccountMoneyTask(manager);
        task.init(USER, TOKEN, CARD);
        task.setServRandom(random);
        task.setOnListener(listener);
        String[] pwd = encryptPin(pin, random);
        task.start(pwd[0], pwd[1]);
        return task;
    }

    @Test
    public void accountBalanceWithPinAndWrongPin() throws Exception {
        GetAccountMoneyTask task = accountMoney(PIN);
        await("ok");
        assertEquals(ACCOUNT, task.getCdBal());
        assertEquals("张三", task.getUserName());
        assertEquals(CARD, task.getCardNum());

        // serverRandom clears events, so the error 2002 awaited below comes from this second query
        // and not from the first task's ok.
        task = accountMoney("654321");
        await("error 2002");
        assertEquals(BankServer.WRONG_PIN, task.getSubErrCode());
    }

    @Test
    public void boundCardsAndInvalidToken() throws Exception {
        ArrayList<CustCardBean> cards = new ArrayList<>();
        GetBindCardTask task = new GetBindCardTask(manager);
        task.init(USER, TOKEN, cards);
        task.setOnListener(listener);
        task.start();
        await("ok");
        assertEquals(1, cards.size());
        assertEquals(CARD, cards.get(0).getCardNo());
        // The screen form keeps the first four and last four digits of the 19-digit number, with
        // eight asterisks between them.
        assertEquals("6217********8901", cards.get(0).getScreenCardNo());

        // The same task and list are reused. The size-0 check after the failure shows that the
        // list ends up empty rather than keeping the earlier card.
        task.init(USER, "expired", cards);
        task.start();
        await("error 2002");
        assertTrue(task.getResponseMsg(), task.getResponseMsg().startsWith(BankServer.BAD_TOKEN));
        assertEquals(0, cards.size());
    }

    @Test
    public void updateFileIsDownloaded() throws Exception {
        byte[] content = "version 2".getBytes("UTF-8");
        bank.putFile("/update/app.apk", content);
        // The receiver records each callback's index. The awaits below expect 0, 1 and 2 for the
        // three downloads in order.
        DownLoadUpFileRequest.ReceiveDataListener receiver = (code, index, result) -> events.add("file " + index);
        new DownLoadUpFileRequest(receiver).execute(GlobalConfig.SERVER + "/update/app.apk", "app.apk");
        await("file 0");
        // The downloaded bytes are read from HttpHelper.mFilePath and must equal what was put on
        // the bank.
        assertArrayEquals(content, Files.readAllBytes(HttpHelper.mFilePath.toPath()));

        new DownLoadUpFileRequest(receiver).execute(GlobalConfig.SERVER + "/update/missing.apk", "missing.apk");
        await("file 1");
        // A path without the server prefix still produces a callback, and this test only checks
        // that the callback arrives.
        new DownLoadUpFileRequest(receiver).execute("update/app.apk", "app.apk");
        await("file 2");
    }
}
