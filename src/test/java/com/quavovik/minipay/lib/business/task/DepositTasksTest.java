/*
 * Exercises deposits that move money from the bank account onto the card. DoDepositTaskNew and the
 * older DoDepositTask call the bank's deposit endpoint, write the load to the card and confirm
 * with the bank. CorrectReverseTask later settles whatever reversal record the terminal kept.
 * Tests inject failures into BankServer and CardTerminal at each step, then check where the money
 * ended up with assertMoney, along with the reversal status and the listener events. Where the two
 * task versions handle a failure differently, the tests run them side by side.
 */
package com.quavovik.minipay.lib.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

@RunWith(RobolectricTestRunner.class)
public class DepositTasksTest extends TaskFixture {

    /**
     * Each call fetches its own server random, which also clears events before the task starts.
     * The same random goes into init so the bank can rebuild the key.
     */
    private DoDepositTaskNew depositNew(String card, long amount, String pin) throws Exception {
        String random = serverRandom();
        String[] pwd = encryptPin(pin, random);
        DoDepositTaskNew task = new DoDepositTaskNew(manager);
        task.init(USER, TOKEN, card, amount, pwd[0], pwd[1], random, SERIAL);
        task.setOnListener(listener);
        task.start();
        return task;
    }

    private DoDepositTask deposit(long amount) throws Exception {
        String random = serverRandom();
        String[] pwd = encryptPin(PIN, random);
        DoDepositTask task = new DoDepositTask(manager);
        task.init(USER, TOKEN, CARD, amount, pwd[0], pwd[1], random, SERIAL);
        task.setOnListener(listener);
        task.start();
        return task;
    }

    /**
     * Clears events here because this task fetches no server random, unlike the helpers above that
     * clear through serverRandom.
     */
    private CorrectReverseTask correctReverse() {
        events.clear();
        CorrectReverseTask task = new CorrectReverseTask(manager);
        task.init(USER, TOKEN);
        task.setOnListener(listener);
        task.start();
        return task;
    }

    /**
     * Checks both sides of the transfer: the bank account for CARD and the card balance the
     * terminal holds.
     */
    private void assertMoney(long account, long cash) {
        assertEquals(account, bank.account(CARD));
        assertEquals(cash, terminal.getBalance());
    }

    @Test
    public void depositLoadsTheCardAndDebitsTheAccount() throws Exception {
        DoDepositTaskNew task = depositNew(CARD, 1000, PIN);
        await("ok");
        assertTrue(task.isDepositWriteCardOk() && task.isDepositBankConfirmOk() && !task.isDepositHaveErr());
        assertEquals(CASH + 1000, task.getCashCurrent());
        // Worked numbers: 100000 - 1000 = 99000 in the account and 12345 + 1000 = 13345 on the
        // card. The 500 deposit below brings them to 98500 and 13845.
        assertMoney(ACCOUNT - 1000, CASH + 1000);
        // An idle record after a clean deposit leaves nothing for CorrectReverseTask.
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());

        DoDepositTask old = deposit(500);
        await("ok");
        assertTrue(old.isDepositBankConfirmOk());
        assertEquals(CASH + 1500, old.getCashCurrent());
        assertMoney(ACCOUNT - 1500, CASH + 1500);
    }

    @Test
    public void otherCardOrWrongPinLoadsNothing() throws Exception {
        // This card number is not the one bound to USER, so the task stops with error 2014.
        depositNew("6217000099999999999", 1000, PIN);
        await("error 2014");

        DoDepositTaskNew task = depositNew(CARD, 1000, "654321");
        // With a wrong PIN the new task still reaches its finish state. It reports error 2003 with
        // the bank's WRONG_PIN sub-code, and neither balance moves.
        await("state " + DoDepositTaskNew.FINISH_DEPOSIT_OK);
        assertTrue(events.contains("error 2003"));
        assertEquals(BankServer.WRONG_PIN, task.getSubErrCode());
        assertMoney(ACCOUNT, CASH);
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());
    }

    @Test
    public void unknownBankResultIsCorrected() throws Exception {
        // The next deposit answer carries the given code, so the task cannot tell whether the bank
        // acted. The new task marks it for correction, which leaves the account at ACCOUNT and the
        // card at CASH.
        bank.failAfterNext("/ecash/deposit", "59EEEEE", "系统异常");
        DoDepositTaskNew task = depositNew(CARD, 1000, PIN);
        await("state " + DoDepositTaskNew.FINISH_DEPOSIT_OK);
        assertTrue(events.contains("state " + DoDepositTaskNew.BANK_THROUGH_MARKING_CORRECT_OK));
        assertTrue(events.contains("error 2003"));
        assertEquals("59EEEEE", task.getSubErrCode());
        assertMoney(ACCOUNT, CASH);
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());

        // the older task corrects at once, without asking the card
        bank.failAfterNext("/ecash/deposit", "59EEEEE", "系统异常");
        deposit(1000);
        await("state " + DoDepositTask.FINISH_DEPOSIT_OK);
        assertTrue(events.contains("state " + DoDepositTask.BANK_THROUGH_MARKING_CORRECT_OK));
        assertMoney(ACCOUNT, CASH);
    }

    @Test
    public void unknownWriteResultIsCorrected() throws Exception {
        // The card write answers in a way the task cannot read as success or failure. The new task
        // corrects through the bank and reports sub-code 03 with error 2003.
        terminal.answerNextWriteUnknown();
        DoDepositTaskNew task = depositNew(CARD, 1000, PIN);
        await("state " + DoDepositTaskNew.FINISH_DEPOSIT_OK);
        assertTrue(events.contains("state " + DoDepositTaskNew.BANK_THROUGH_MARKING_CORRECT_OK));
        assertTrue(events.contains("error 2003"));
        assertEquals("03", task.getSubErrCode());
        assertMoney(ACCOUNT, CASH);

        // the older task stops at 2013; the reversal screen's task corrects the load later
        terminal.answerNextWriteUnknown();
        deposit(1000);
        // At this point the account is already down by 1000, the card still shows CASH, and the
        // record stays processing until a correction succeeds.
        await("error 2013");
        assertMoney(ACCOUNT - 1000, CASH);
        assertEquals(CardTerminal.STATUS_PROCESSING, terminal.getReversalStatus());
        // a refused correction keeps the record for the next try
        bank.refuseNext("/ecash/correct", "9999999", "系统异常");
        correctReverse();
        await("error 2002");
        // An extra idle after the error lets any late callback arrive, so the assertFalse proves
        // that no ok follows the refusal.
        TerminalHost.idle();
        assertFalse(events.toString(), events.contains("ok"));
        assertEquals(CardTerminal.STATUS_PROCESSING, terminal.getReversalStatus());
        correctReverse();
        await("ok");
        assertTrue(events.contains("state " + CorrectReverseTask.BANK_THROUGH_MARKING_CORRECT_OK));
        assertMoney(ACCOUNT, CASH);
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());
    }

    @Test
    public void failedConfirmationReadsTheBalanceAndIsConfirmedLater() throws Exception {
        // The card took the load and its balance was read, but the bank never confirmed. The task
        // still ends in ok, and the record stays at STATUS_SUCCESS for a later confirmation.
        bank.refuseNext("/ecash/confirm", "9999999", "系统异常");
        DoDepositTask task = deposit(1000);
        await("ok");
        assertFalse(task.isDepositBankConfirmOk());
        assertTrue(task.isCashCurrentOk());
        assertEquals(CASH + 1000, task.getCashCurrent());
        assertEquals(CardTerminal.STATUS_SUCCESS, terminal.getReversalStatus());

        // a refused confirmation keeps the record for the next try
        bank.refuseNext("/ecash/confirm", "9999999", "系统异常");
        correctReverse();
        await("error 2002");
        TerminalHost.idle();
        assertFalse(events.toString(), events.contains("ok"));
        assertEquals(CardTerminal.STATUS_SUCCESS, terminal.getReversalStatus());
        correctReverse();
        await("ok");
        assertTrue(events.contains("state " + CorrectReverseTask.BANK_THROUGH_MARKING_CONFIRM_OK));
        assertFalse(events.toString(), events.toString().contains("error"));
        // After the later confirmation both sides agree: 99000 in the account and 13345 on the
        // card.
        assertMoney(ACCOUNT - 1000, CASH + 1000);
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());
    }

    @Test
    public void failedBalanceReadEndsInSuccessWithoutBalance() throws Exception {
        // One balance read fails. Both task versions still end in ok with isCashCurrentOk false,
        // and the money moves as usual: 98500 and 13845 after both deposits.
        terminal.failBalanceReads(1);
        DoDepositTaskNew task = depositNew(CARD, 1000, PIN);
        await("ok");
        assertFalse(task.isCashCurrentOk());

        terminal.failBalanceReads(1);
        DoDepositTask old = deposit(500);
        await("ok");
        assertFalse(old.isCashCurrentOk());
        assertMoney(ACCOUNT - 1500, CASH + 1500);
    }

    @Test
    public void failedWriteOrMissingTranscriptIsReportedAndFinishedOnce() throws Exception {
        // The write fails outright, which is reported as error 2003 with sub-code 6F00.
        terminal.failNextWrite();
        DoDepositTaskNew task = depositNew(CARD, 1000, PIN);
        await("error 2003");
        assertEquals("6F00", task.getSubErrCode());

        // the card took the load although its answer failed: one finish, no second
        terminal.loadButFailNextWrite();
        depositNew(CARD, 1000, PIN);
        await("state " + DoDepositTaskNew.FINISH_DEPOSIT_OK);
        TerminalHost.idle();
        assertEquals(1, Collections.frequency(events, "state " + DoDepositTaskNew.FINISH_DEPOSIT_DOING));
        assertEquals(CASH + 1000, terminal.getBalance());

        // the bank's answer lacks the transcript: nothing is written
        bank.failAfterNext("/ecash/deposit", BankServer.OK, "交易成功");
        depositNew(CARD, 1000, PIN);
        await("error 2003");
        assertFalse(events.contains("state " + DoDepositTaskNew.ECASH_LOAD_DOING_DOING));
        bank.failAfterNext("/ecash/deposit", BankServer.OK, "交易成功");
        deposit(1000);
        await("error 2003");
        assertFalse(events.contains("state " + DoDepositTask.ECASH_LOAD_DOING_DOING));
        assertEquals(CASH + 1000, terminal.getBalance());
    }

    @Test
    public void reversalRecordIdleOrNotToBeCorrected() throws Exception {
        // With no earlier deposit the record is idle. The task reports REVERSAL_IN_IDLE_OK and
        // still ends in ok.
        correctReverse();
        await("ok");
        assertTrue(events.contains("state " + CorrectReverseTask.REVERSAL_IN_IDLE_OK));

        // A failed record with code E508 is not corrected. The task reports error 508, clears the
        // record and still ends in ok.
        terminal.setReversal(CardTerminal.STATUS_FAIL, "0102030405060708");
        terminal.setReversalCode("E508");
        correctReverse();
        await("ok");
        assertTrue(events.contains("error 508"));
        assertTrue(events.contains("state " + CorrectReverseTask.CLEAR_REVERSAL_INFO_OK));
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());
    }
}
