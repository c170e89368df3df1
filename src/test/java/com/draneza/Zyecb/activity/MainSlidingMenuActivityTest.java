/*
 * Exercises MainSlidingMenuActivity, the home screen, against a fresh BankServer and a
 * CardTerminal that only some tests install. setUp records the first start and grants coarse
 * location, so tests begin past the first-run guide with the permission held. home() builds the
 * screen and idles the terminal host. next() consumes one started intent at a time, and confirm()
 * opens a dialog and presses its custom exit text. The tests cover the banner dots and menu
 * routing, signed-out behaviour, logout, the guide, BLE reconnection and disconnect, USB attach
 * and detach broadcasts, and the update check over Volley.
 */
package com.draneza.Zyecb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.BleBean;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.draneza.Zyecb.volley.VolleyNetForData;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.BankServer;
import standin.CardTerminal;
import standin.TerminalHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSlidingMenuActivityTest {
    private final SharedPreferencesUtil sp = new SharedPreferencesUtil(RuntimeEnvironment.getApplication());
    private final CardTerminal terminal = new CardTerminal("6217000012345678901", 12345, 500000, "ZY00000001");
    private BankServer bank;

    @Before
    public void setUp() throws Exception {
        bank = new BankServer();
        // guideOpensOnTheFirstStartOnly undoes this by clearing the USERINFO_FIRST preferences
        // file.
        sp.setFirstLoginStatus();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        bank.stop();
    }

    private MainSlidingMenuActivity home() {
        MainSlidingMenuActivity home = Robolectric.buildActivity(MainSlidingMenuActivity.class).setup().get();
        TerminalHost.idle();
        return home;
    }

    private void signIn() {
        UserInfo user = new UserInfo();
        user.setUserID("u1001");
        user.setAccessToken("token-1");
        sp.saveUserInfo(user);
    }

    private static String next(MainSlidingMenuActivity home) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The short class name is relative to the package, such as ".activity.AboutActivity"; null
        // means nothing was started.
        return intent == null ? null : intent.getComponent().getShortClassName();
    }

    /** Clicks the confirm text of the logout/disconnect dialog the view opens. */
    private static void confirm(MainSlidingMenuActivity home, int view) {
        home.findViewById(view).performClick();
        // The confirm control is a text view inside the dialog's own layout, not a standard dialog
        // button, so it is found by id on the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.main_dialog_exit_tx).performClick();
        TerminalHost.idle();
    }

    @Test
    public void homeShowsThreeBannersAndSixEntriesThatOpenTheirScreens() {
        signIn();
        MainSlidingMenuActivity home = home();
        LinearLayout dots = home.findViewById(R.id.news_headView_dot);
        // One dot per banner.
        assertEquals(3, dots.getChildCount());
        ((ViewPager) ((LinearLayout) home.findViewById(R.id.view_pager_content)).getChildAt(0)).setCurrentItem(301);
        assertEquals(R.drawable.s_banner_select, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.s_banner_unselect, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        ListView menu = home.findViewById(R.id.left_listView);
        List<String> opened = new ArrayList<>();
        // Each click's started screen is read immediately, so the list has one entry per menu
        // item, in menu order.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            menu.performItemClick(null, i, i);
            opened.add(next(home));
        }
        assertEquals(Arrays.asList(".activity.DeviceManagerActivity", ".activity.SetPayValidateActivity",
                ".activity.CardListManagementActivity", ".activity.CommonProActivity", ".activity.HelpActivity",
                ".activity.AboutActivity"), opened);
        home.findViewById(R.id.left_image).performClick();
        assertEquals(".activity.LoginUserInfoActivity", next(home));
        home.findViewById(R.id.layout1).performClick();
        assertEquals(".activity.MinipayBocActivity", next(home));
    }

    @Test
    public void signedOutPayPasswordGoesToLoginAndOtherTilesWaitOnline() {
        MainSlidingMenuActivity home = home();
        ((ListView) home.findViewById(R.id.left_listView)).performItemClick(null, 1, 1);
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertEquals(".activity.LoginWebview", next(home));
        // Each of these tiles must create its own dialog carrying the wait-online message; it is
        // dismissed before the next tile is clicked.
        for (int tile : new int[] {R.id.layout2, R.id.layout3, R.id.layout4}) {
            home.findViewById(tile).performClick();
            assertEquals(home.getString(R.string.info_wait_online),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test
    public void logoutClearsTheUser() {
        signIn();
        MainSlidingMenuActivity home = home();
        assertEquals("u1001", ((TextView) home.findViewById(R.id.left_name)).getText().toString());
        confirm(home, R.id.exit_layout);
        // After confirmed logout, getUserInfo returns an object with a null user id, the name
        // label falls back to its sign-in prompt and the exit row hides.
        assertNull(sp.getUserInfo().getUserID());
        assertEquals("点击登录", ((TextView) home.findViewById(R.id.left_name)).getText().toString());
        assertEquals(View.GONE, home.findViewById(R.id.exit_layout).getVisibility());
    }

    @Test
    public void guideOpensOnTheFirstStartOnly() {
        // Clearing the prefs file undoes setUp. The first home() then starts IndecatorActivity and
        // records the first start, so the second home() starts nothing.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERINFO_FIRST", 0).edit().clear().commit();
        assertEquals(".activity.IndecatorActivity", next(home()));
        assertNull(next(home()));
    }

    @Test
    public void savedTerminalIsConnectedAtStartAndDisconnectDropsIt() {
        terminal.installBle();
        BleBean saved = new BleBean();
        // Only the MAC is saved; the start-up connection asserted below needs nothing more.
        saved.setBleMac(terminal.getAddress());
        sp.saveBle(saved);
        MainSlidingMenuActivity home = home();
        AppContext app = (AppContext) home.getApplication();
        assertTrue(app.getConnectionManager().isBleDeviceReady());
        assertEquals(View.VISIBLE, home.findViewById(R.id.ble_disconnect_layout).getVisibility());

        confirm(home, R.id.ble_disconnect_layout);
        // Disconnect must drop the link itself, not only readiness, and clear the saved MAC.
        assertFalse(app.getConnectionManager().isBleDeviceConnected());
        assertEquals(View.GONE, home.findViewById(R.id.ble_disconnect_layout).getVisibility());
        assertNull(sp.getBleBean().getBleMac());
    }

    @Test
    public void usbTerminalIsOpenedAtStartAndOnAttach() {
        terminal.installUsb();
        MainSlidingMenuActivity home = home();
        assertTrue(UsbDeviceManager.isConnect);
        // Broadcasts are delivered on the main looper, so idling is needed before the static
        // UsbDeviceManager flags are read.
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        TerminalHost.idle();
        assertFalse(UsbDeviceManager.isUsb);
        home.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        TerminalHost.idle();
        assertTrue(UsbDeviceManager.isUsb);
    }

    @Test
    public void updateCheckAnswersFromTheServer() throws Exception {
        MainSlidingMenuActivity home = home();
        // Called directly with home as the listener, so the answer is handled by the home screen's
        // own callbacks.
        VolleyNetForData.getJsonFromNetGet(4, GlobalConfig.SERVER + "/app/latest", home, home);
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            TerminalHost.idle();
        }
        // Nothing is served at that path yet, so the request fails and the screen shows its
        // network-error toast.
        assertEquals("网络错误,请检查网络连接", ShadowToast.getTextOfLatestToast()); // nothing at /app/latest yet

        // With a body to serve, the same request produces the update dialog; the text after '#' is
        // the link asserted on the started intent at the end.
        bank.putFile("/app/latest", "2#http://127.0.0.1/app.apk".getBytes("UTF-8"));
        VolleyNetForData.getJsonFromNetGet(4, GlobalConfig.SERVER + "/app/latest", home, home);
        for (int i = 0; i < 300 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            TerminalHost.idle();
        }
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新的版本，是否升级？", shadowOf(update).getMessage().toString());
        // The positive button starts an activity whose data is that link.
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TerminalHost.idle();
        assertEquals("http://127.0.0.1/app.apk", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
