/*
 * Checks tasks that only talk to the card terminal: reading card and device details, then reading
 * and clearing the reversal record. The expected card number, balance, limit and serial are
 * TaskFixture's constants, because the CardTerminal is built from them.
 */
package com.quavovik.minipay.lib.business.task;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CardTerminal;

@RunWith(RobolectricTestRunner.class)
public class TerminalTasksTest extends TaskFixture {

    @Test
    public void cardInfoAndTerminalInfo() throws Exception {
        GetCardInfoTask card = new GetCardInfoTask(manager);
        card.setOnListener(listener);
        card.start();
        await("ok");
        assertEquals(CARD, card.getCardNum());
        assertEquals(CASH, card.getCashCurrent());
        assertEquals(500000, card.getCashMaxLimit());
        assertEquals(SERIAL, card.getDeviceSerial());

        // Clearing here makes the second await wait for the info task's own ok.
        events.clear();
        ReadTerminalInfoTask info = new ReadTerminalInfoTask(manager);
        info.setOnListener(listener);
        info.start();
        await("ok");
        assertEquals(SERIAL, info.getSerial());
        assertEquals("1.0.3", info.getDeviceVersion());
        assertEquals("ZY-T1", info.getModel());
        assertEquals("4.0", info.getBtVersion());
    }

    @Test
    public void reversalRecordIsReadThenCleared() throws Exception {
        // Seeds a failed record so that the read has something to report and the clear has
        // something to remove.
        terminal.setReversal(CardTerminal.STATUS_FAIL, "0102030405060708");
        GetReversalInfoTask read = new GetReversalInfoTask(manager);
        read.setOnListener(listener);
        read.start();
        await("ok");
        assertEquals(GetReversalInfoTask.STATUS_FAIL, read.getReverseStatus());
        assertEquals("0102030405060708", read.getFrontTrsSeq());
        // The 01 expected here is not among the values passed to setReversal, so it comes from
        // CardTerminal's own record.
        assertEquals("01", read.getIcSeno());
        assertEquals(SERIAL, read.getDeviceSerial());

        events.clear();
        ClearReverseInfoTask clear = new ClearReverseInfoTask(manager);
        clear.setOnListener(listener);
        clear.start();
        await("ok");
        assertEquals(CardTerminal.STATUS_IDLE, terminal.getReversalStatus());
    }
}
