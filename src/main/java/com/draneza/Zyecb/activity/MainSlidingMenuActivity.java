/*
 * Runs the home screen: a left sliding menu, a looping three-image banner with dot indicators,
 * login and BLE status in the menu, and the watching of USB and BLE devices. onCreate builds the
 * views, reconnects a BLE device stored in shared preferences, opens the USB device and registers
 * two receivers, which onDestroy unregisters. onResume reloads the user from shared preferences
 * and calls setUserInfo, which is the single place that syncs the login icon, name, exit row and
 * BLE row. Local BLE broadcasts call setUserInfo only while mIsOnresume is true, and the update
 * check returns through onComplete with request code 4.
 */
package com.draneza.Zyecb.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.Volley;
import com.draneza.Zyecb.R;
import com.draneza.Zyecb.adapter.LeftListViewAdapter;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.BleBean;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.PARAM;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.draneza.Zyecb.view.WaitingDialog;
import com.draneza.Zyecb.volley.VolleyCallBack;
import com.draneza.Zyecb.volley.VolleyNetForData;
import com.quavovik.minipay.lib.business.utility.GlobalConfig;
import com.quavovik.minipay.lib.communication.ConnectionManager;
import com.quavovik.minipay.lib.communication.usb.UsbDeviceManager;
import com.quavovik.minipay.lib.communication.utility.DebugUtils;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */
public class MainSlidingMenuActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, VolleyCallBack {
    /**
     * Tag passed to both Log and DebugUtils.output so this activity's entries can be filtered
     * together.
     */
    private static final String TAG = "MainSlidingMenuActivity";

    /**
     * 当前viewpager显示的id
     */
    private int currentPosition = 300;

    /**
     * Tags stored with each left-menu item by addLeftMenuItem and read back in onItemClick, so a
     * branch depends on the tag rather than the row position. initLeftView adds items for six of
     * these tags; the UPDATE and LOG branches run only for items that carry those tags.
     */
    private final static int LEFT_MENU_TERMINAL = 1;
    private final static int LEFT_MENU_HELP = 2;
    private final static int LEFT_MENU_ABOUT = 3;
    private final static int LEFT_MENU_UPDATE = 4;
    private final static int LEFT_MENU_LOG = 5;//日志
    private final static int LEFT_MENU_COMMONPRO = 6;//常见问题
    private final static int LEFT_MENU_PAY = 7;
    private final static int LEFT_MENU_CARD_LIST = 8;

    /**
     * 定义ViewPager
     */
    private ViewPager vp;
    /**
     * The three banner ImageViews; FVpAdapter maps every pager position onto them by position %
     * ivs.size().
     */
    private List<View> ivs;
    /**
     * 装点点的ImageView数组
     */
    private List<ImageView> dotIvs;

    /**
     * Created in initSlidingMenu before any other view setup, and queried by onClick, onKeyDown
     * and onOptionsItemSelected to open or close the menu.
     */
    private SlidingMenu slidingMenu;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always exceed the 2000 ms window.
     */
    private long exitTime = 0;
    private ListView listView;
    private LeftListViewAdapter mLeftMenuAdapter;
    private Button userImage;
    private TextView userNameTx;
    /**
     * Source of the stored user, the stored BLE device and the first-login flag; it must exist
     * before the first-login check in onCreate.
     */
    private SharedPreferencesUtil spUtil;
    /**
     * Reloaded from spUtil in every onResume; a null user ID means logged out. setUserInfo and
     * onCreateOptionsMenu dereference it, so it must be loaded before they run.
     */
    private UserInfo userInfo;
    private WaitingDialog waitingDialog;
    /**
     * Taken from the application object, so the BLE connection it holds is shared with other
     * screens.
     */
    private ConnectionManager mConnectionManager;

    /**
     * True only between onResume and onPause; mBroadcastReceiver drops BLE events while it is
     * false.
     */
    private boolean mIsOnresume = false;

    /**
     * exitView is shown only while a user is logged in, bleView only while a BLE device is
     * connected; both belong to the left menu layout.
     */
    private RelativeLayout exitView, bleView;

    public static String mDeviceAddress;
    /**
     * Null until onCreateOptionsMenu runs, which is why setUserInfo checks it before setting the
     * icon.
     */
    private MenuItem loginMenu;

    /**
     * Wraps Toast.show in a try so a failure to show the message is only printed and does not
     * propagate.
     */
    private void mToast(String msg) {
        try {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the content view and sliding menu are attached before initView and
        // initHeadView look up views by id, and spUtil is created before the first-login check
        // reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // From Lollipop on, lets the layout extend behind the navigation bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        getPermission();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onCreate ");
        waitingDialog = new WaitingDialog(this, R.style.WaitingDialog);
        // Stored in a shared static field so other code can use the same Volley queue, which is
        // created with this activity.
        PARAM.requestQueue = Volley.newRequestQueue(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_action_navigation_menu);
        ivs = new ArrayList<>();
        dotIvs = new ArrayList<>();
        spUtil = new SharedPreferencesUtil(this);
        //第一次登陆显示
        if (spUtil.getFirstLoginStatus()) {
            //启动向导界面activity
            startActivity(new Intent(MainSlidingMenuActivity.this, IndecatorActivity.class));
            // Called right after starting the guide screen so the flag is updated before the next
            // launch; onDestroy calls it again.
            spUtil.setFirstLoginStatus();
        }
        initSlidingMenu();
        initView();
        initHeadView();
        mConnectionManager = ((AppContext) getApplicationContext()).getConnectionManager();
        // Local-only receiver for the three BLE actions from makeIntentFilter; onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver,
                makeIntentFilter());

        // A non-null MAC means a device was saved earlier; connect is requested only when the
        // manager is not already connected, so a screen restart does not start a second
        // connection.
        BleBean bleBean = spUtil.getBleBean();
        if (bleBean.getBleMac() != null) {
            if (!mConnectionManager.isBleDeviceConnected()) {
                DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "connectBleDevice");
                mConnectionManager.connectBleDevice(bleBean.getBleMac());
            }
        }
        //usb监听
        //获取单例对象
        mUsbManager = UsbDeviceManager.getInstance(this);
        // Opens the USB device through the singleton manager; mUsbReceiver calls this again when a
        // device is attached later.
        mUsbManager.openDevice();
        // System broadcasts for attach, detach and the permission reply; the receiver is
        // registered on this context and unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);//接受USB插入的广播
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);//接受USB拔插的广播
        filter.addAction(ACTION_USB_PERMISSION);
        registerReceiver(mUsbReceiver, filter);
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        Intent intent = new Intent(ACTION_USB_PERMISSION);
        int permissionFlag = 0;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, permissionFlag);

        // Permission is asked only when the manager already holds a device; the reply comes back
        // as an ACTION_USB_PERMISSION broadcast to mUsbReceiver, whose branches act only on attach
        // and detach.
        if (mUsbManager.getmUsbDevice() != null) {
            usbManager.requestPermission(mUsbManager.getmUsbDevice(), pendingIntent);
        }
    }

    /**
     * android 6 获取动态权限
     */
    private void getPermission() {
        Log.e(TAG, "-------------getPermission-----------");
        // Asks for coarse location at run time when it is not granted; from Android 6 BLE scanning
        // needs a location permission. Request code 0 is used for the request.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS);
        }
    }

    /**
     * 头部广告栏初始化数据截图控件
     */
    private void initHeadView() {
        LinearLayout contentLayout = (LinearLayout) this.findViewById(R.id.view_pager_content);
        // 初始化页面
        vp = new ViewPager(this);
        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Height keeps a 720:462 ratio of the screen width with integer math, for example 1080 px
        // wide gives 1080 * 462 / 720 = 693 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dm.widthPixels,
                dm.widthPixels * 462 / 720);
        vp.setLayoutParams(layoutParams);
        contentLayout.addView(vp);
        // 初始化引导页面的广告图片列表
        ivs.clear();
        dotIvs.clear();
        // Builds three pages with ids 0 to 2 and this activity as click listener, plus one dot per
        // page, so dotIvs.size() always equals ivs.size().
        for (int i = 0; i < 3; i++) {
            ImageView iv = new ImageView(this);
            iv.setId(i);
            iv.setOnClickListener(this);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            if (i == 0) {
                iv.setImageResource(R.drawable.rolling1);
            } else if (i == 1) {
                iv.setImageResource(R.drawable.rolling2);
            } else if (i == 2) {
                iv.setImageResource(R.drawable.rolling3);
            }
            ivs.add(iv);
            // 初始化小圆点
            ImageView dotIv = new ImageView(this);
            dotIv.setImageResource(R.drawable.s_banner_unselect);
            dotIv.setPadding(5, 0, 5, 0);
            dotIvs.add(dotIv);
        }
        LinearLayout dot = (LinearLayout) this.findViewById(R.id.news_headView_dot);
        // Removes old dots before adding, so the dot row matches dotIvs exactly.
        dot.removeAllViews();
        for (int i = 0; i < dotIvs.size(); i++) {
            dot.addView(dotIvs.get(i));
        }
        // 设置数据
        if (ivs.size() != 0) {
            vp.setAdapter(new FVpAdapter());
            vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int arg0) {
                    // Stores the new page and refreshes the dots; only position % size is used
                    // when the dots are drawn.
                    currentPosition = arg0;
                    @SuppressWarnings("unused")
                    int w = arg0 % ivs.size();
                    selector(currentPosition);
                }
            });

            // Uses reflection to replace ViewPager's private mScroller with FixedSpeedScroller so
            // every page change animates for 1000 ms. If the field is missing or inaccessible, the
            // exception is swallowed and the default scroller stays.
            try {
                Field mField;
                mField = ViewPager.class.getDeclaredField("mScroller");
                mField.setAccessible(true);
                // 替换为固定时长的Scroller
                FixedSpeedScroller mScroller = new FixedSpeedScroller(vp.getContext());

                mField.set(vp, mScroller);
            } catch (NoSuchFieldException e) {
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }

            // Starts at 300 so the user can swipe left for a long way; 300 % 3 = 0, so rolling1
            // and the first dot show first.
            vp.setCurrentItem(currentPosition);
            selector(currentPosition);
        }
    }

    /**
     * Scroller that ignores the requested duration in both startScroll overloads and always passes
     * mDuration, so swipes and setCurrentItem animate at the same speed.
     */
    public class FixedSpeedScroller extends Scroller {

        /**
         * Fixed animation length in milliseconds used by both overrides.
         */
        private int mDuration = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Use fixed duration
            super.startScroll(startX, startY, dx, dy, mDuration);
        }
    }

    /**
     * 初始化侧滑菜单
     */
    private void initSlidingMenu() {
        // configure the SlidingMenu
        slidingMenu = new SlidingMenu(this);
        // SLIDING_WINDOW attaches the menu to the whole window, so the menu also covers the action
        // bar.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(R.layout.left_menu);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setFadeEnabled(true);
        // Width of the content left visible when the menu is open, read from a dimension resource.
        slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        slidingMenu.setFadeDegree(0.35f);
        // Wires the menu's own views; it must run after setMenu has inflated the left_menu layout.
        initLeftView(slidingMenu.getMenu());
    }

    /**
     * 初始化侧拉菜单布局内容
     *
     * @param root layout
     */
    private void initLeftView(View root) {
        exitView = (RelativeLayout) root.findViewById(R.id.exit_layout);
        bleView = (RelativeLayout) root.findViewById(R.id.ble_disconnect_layout);
        listView = (ListView) root.findViewById(R.id.left_listView);
        listView.setDivider(null);
        mLeftMenuAdapter = new LeftListViewAdapter(this);
        // Items are added in display order; the third argument is the tag that onItemClick
        // switches on.
        mLeftMenuAdapter.addLeftMenuItem(R.string.left_menu_terminal,
                R.drawable.left_terminal, LEFT_MENU_TERMINAL);
        mLeftMenuAdapter.addLeftMenuItem("设置支付密码", R.drawable.left_payvlidate_image,
                LEFT_MENU_PAY);
        mLeftMenuAdapter.addLeftMenuItem("银行卡管理", R.drawable.left_card_image,
                LEFT_MENU_CARD_LIST);
        mLeftMenuAdapter.addLeftMenuItem(R.string.left_menu_commonpro,
                R.drawable.left_problem, LEFT_MENU_COMMONPRO);
        mLeftMenuAdapter.addLeftMenuItem(R.string.left_menu_help,
                R.drawable.left_help, LEFT_MENU_HELP);
        mLeftMenuAdapter.addLeftMenuItem(R.string.left_menu_about,
                R.drawable.left_about, LEFT_MENU_ABOUT);
        listView.setAdapter(mLeftMenuAdapter);
        listView.setOnItemClickListener(this);
    }

    private void initView() {
        // Name text and avatar button that setUserInfo updates with the login state.
        userNameTx = (TextView) findViewById(R.id.left_name);
        userImage = (Button) findViewById(R.id.left_image);
    }

    /**
     * Gives an endless carousel from three views: getCount reports Integer.MAX_VALUE and each
     * position reuses ivs[position % 3], so positions 299, 300 and 301 map to pages 2, 0 and 1.
     */
    class FVpAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            try {
                ((ViewPager) container).removeView(ivs.get(position % ivs.size()));
                ((ViewPager) container).addView(ivs.get(position % ivs.size()), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns the view itself as the page key, which isViewFromObject matches by identity.
            return ivs.get(position % ivs.size());
        }

        /**
         * Leaves the view attached; instantiateItem detaches and re-adds it when its index comes
         * round again.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {

        }
    }

    /**
     * 选中当前引导小点
     */
    private void selector(int position) {
        // Highlights dot position % size and clears the others; for example 301 % 3 = 1 selects
        // the second dot. Nothing is done when there are no dots.
        if (dotIvs.size() != 0) {
            int posTion;
            posTion = position % dotIvs.size();
            int len = dotIvs.size();
            for (int i = 0; i < len; i++) {
                if (posTion == i) {
                    dotIvs.get(i).setImageResource(R.drawable.s_banner_select);
                } else {
                    dotIvs.get(i).setImageResource(R.drawable.s_banner_unselect);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.top_sliding:
                // Opens the menu only when it is hidden; an already open menu is left as it is.
                if (!slidingMenu.isMenuShowing()) {
                    slidingMenu.showMenu();
                }
                break;
            case R.id.top_login:
            case R.id.left_image:
            case R.id.left_name:
                intent = new Intent(this, LoginUserInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.exit_layout:
                PARAM.LOG_E("-------------------exit-----------");
                // The flag picks the dialog: "0" is logout, "1" is BLE disconnect.
                showLogOutDialog("0");
                break;
            case R.id.ble_disconnect_layout:
                PARAM.LOG_E("-------------------disconnect ble----------");
                showLogOutDialog("1");
                break;
            case R.id.layout1:
                intent = new Intent(this, MinipayBocActivity.class);
                startActivity(intent);
                break;
            case R.id.layout2:
            case R.id.layout3:
            case R.id.layout4:
                // The other three home tiles only show a prompt with an OK button that has no
                // listener, so pressing OK just closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(MainSlidingMenuActivity.this);
                builder.setTitle(R.string.title_prompt);
                builder.setMessage(R.string.info_wait_online);
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
                break;
            default:
                break;
        }
    }

    /**
     * 弹出更新提示框
     *
     * @param EncodedPath 文件下载解析出的url
     */
    private void showDialog_Layout(final String EncodedPath) {
        // Not cancelable, so the user must choose. Confirm opens the URL with ACTION_VIEW; any
        // failure, such as no app able to open it, is swallowed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("升级提示");
        builder.setMessage("有新的版本，是否升级？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri content_url = Uri.parse(EncodedPath);
                    intent.setData(content_url);
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Single place that syncs the login-dependent views and the BLE row with userInfo and the live
     * connection state; it needs userInfo loaded and the left menu views found.
     */
    private void setUserInfo() {
        //设置userId
        if (loginMenu != null) {
            if (userInfo.getUserID() == null) {
                loginMenu.setIcon(R.drawable.login);
            } else {
                loginMenu.setIcon(R.drawable.login_already);
            }
        }
        // A logged-in user shows the ID as name and the exit row; logged out shows the login
        // prompt and hides the exit row.
        if (userInfo.getUserID() != null) {
            userNameTx.setText(userInfo.getUserID());
            userImage.setBackgroundResource(R.drawable.left_login);
            exitView.setVisibility(View.VISIBLE);
        } else {
            exitView.setVisibility(View.GONE);
            userNameTx.setText("点击登录");
            userImage.setBackgroundResource(R.drawable.no_login);
        }
        //设置ble 链接状态
        if (mConnectionManager.isBleDeviceConnected()) {
            //显示断开蓝牙的选项
            bleView.setVisibility(View.VISIBLE);
        } else {
            //隐藏
            bleView.setVisibility(View.GONE);
        }
    }

    //退出登录提示窗口
    private void showDialog_Layout(Context context) {
        PARAM.LOG_E("==============showDialog_Layout========");
        // Inflates the exit dialog layout and sets it as the dialog view with no padding.
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.exit_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // 设置相关属性
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setView(layout, 0, 0, 0, 0);
        // 设置确定按钮及监听
        builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PARAM.LOG_E("=======确认-----");
                dialog.cancel();
                // Confirm clears the stored user, re-reads it from spUtil and refreshes the views
                // from the new state.
                spUtil.clearUserInfo();
                userInfo = spUtil.getUserInfo();
                setUserInfo();
            }
        });
        // 设置取消按钮及监听
        builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PARAM.LOG_E("=======取消-----");
                dialog.cancel();
            }
        });
        dialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open menu first; otherwise a second press within 2000 ms exits. For
        // example, a press at t=10000 with exitTime 0 gives 10000 > 2000, so the toast shows and
        // exitTime becomes 10000; a press at 11500 gives 1500 and exits.
        PARAM.LOG_E("------------slidingMenu.isMenuShowing()---------" + slidingMenu.isMenuShowing());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu.isMenuShowing()) {
                //当侧拉菜单展开时，返回执行关闭侧拉菜单
                slidingMenu.showContent();
            } else {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT)
                            .show();
                    exitTime = System.currentTimeMillis();
                    PARAM.LOG_E("----11111111111111-");
                } else {
                    PARAM.LOG_E("---3333333  22222222-");
                    finish();
                    // After finish, System.exit ends the whole process, not only this activity.
                    System.exit(0);
                }
            }
            // Returning true consumes the back key, so the default back handling never runs.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the login item so setUserInfo can change its icon later; userInfo must already be
        // loaded here.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        loginMenu = menu.findItem(R.id.action_login);
        if (userInfo.getUserID() == null) {
            loginMenu.setIcon(R.drawable.login);
        } else {
            loginMenu.setIcon(R.drawable.login_already);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int id = item.getItemId();

        // The home button shows the menu icon set in onCreate and opens the sliding menu;
        // returning true stops further handling.
        if (id == android.R.id.home) {
            if (!slidingMenu.isMenuShowing()) {
                slidingMenu.showMenu();
            }
            return true;
        } else if (id == R.id.action_login) {
            intent = new Intent(this, LoginUserInfoActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item's tag decides the action, so reordering rows in initLeftView does not change
        // behaviour.
        int tag = mLeftMenuAdapter.getItem(position).getTag();
        Intent intent;
        String str = "";
        switch (tag) {
            case LEFT_MENU_TERMINAL://设备管理
                intent = new Intent(this, DeviceManagerActivity.class);
                startActivity(intent);
                break;
            case LEFT_MENU_COMMONPRO://常见问题
                intent = new Intent(this, CommonProActivity.class);
                startActivity(intent);
                break;
            case LEFT_MENU_HELP:
                intent = new Intent(this, HelpActivity.class);
                startActivity(intent);
                break;
            case LEFT_MENU_PAY:
                // The user ID is read fresh from spUtil rather than from userInfo; without a login
                // the user is sent to the login web view.
                str = spUtil.getUserInfo().getUserID();
                if (str != null) {
                    intent = new Intent(this, SetPayValidateActivity.class);
                    startActivity(intent);
                } else {
                    PARAM.showToast("请先登录", this);
                    intent = new Intent(this, LoginWebview.class);
                    startActivity(intent);
                }
                break;
            case LEFT_MENU_CARD_LIST:
                str = spUtil.getUserInfo().getUserID();
                if (str != null) {
                    intent = new Intent(this, CardListManagementActivity.class);
                    startActivity(intent);
                } else {
                    PARAM.showToast("请先登录", this);
                    intent = new Intent(this, LoginWebview.class);
                    startActivity(intent);
                }
                break;
            case LEFT_MENU_ABOUT:
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            case LEFT_MENU_UPDATE:
                // The waiting dialog stays up until onComplete with request code 4 dismisses it.
                waitingDialog.setRoundName("正在检查更新");
                waitingDialog.show();
                VolleyNetForData.getJsonFromNetGet(4,
                        GlobalConfig.SERVER + "/app/latest", this, this);
                break;
            case LEFT_MENU_LOG:
                //发送日志文件
                Intent it = new Intent(Intent.ACTION_SEND);
                File f = DebugUtils.getDebugFile(this);
                it.setType("application/octet-stream");
                it.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{"debug-log@example.com"});
                it.putExtra(Intent.EXTRA_SUBJECT, "boc log");
                it.putExtra(Intent.EXTRA_TEXT, "boc log");
                if (f != null) {
                    it.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                }
                startActivity(Intent.createChooser(it,
                        "Plesae select email to send"));
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(int requestCode, int responseCode, Object result) {
        switch (requestCode) {
            case 4:
                waitingDialog.dismiss();
                switch (responseCode) {
                    case 0:
                        try {
                            PARAM.LOG_E("--result-==-" + result.toString());
                            String versionCode = result.toString().split("#")[0];
                            String encodedPath = result.toString().split("#")[1];
                            int vCode = Integer.parseInt(versionCode);
                            PARAM.LOG_E("---------versionCode---" + vCode);
                            if (vCode > PARAM.getVersionCode(this)) {
                                showDialog_Layout(encodedPath);
                            } else {
                                PARAM.showToast("已是最新版本", this);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            PARAM.showToast("已是最新版本", this);
                        }
                        break;
                    case 1:
                        if (result != null) {
                            // Matches the Volley ServerError's string form exactly; any other
                            // error, or a null result, is reported as a network error.
                            if ("com.android.volley.ServerError"
                                    .equals(result.toString())) {
                                PARAM.showToast("服务器错误", this);
                            } else {
                                PARAM.showToast("网络错误,请检查网络连接",
                                        this);
                            }
                        } else {
                            PARAM.showToast("网络错误,请检查网络连接", this);
                        }
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onPause ");
        // Cleared on pause so BLE broadcasts are dropped while the screen is not in front;
        // onResume resyncs the views anyway.
        mIsOnresume = false;
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onResume ");
        // Reloaded on every resume so a login or logout done on another screen shows here.
        userInfo = spUtil.getUserInfo();
        PARAM.LOG_E("--userId-" + userInfo.getUserID());
        setUserInfo();
        // Set after setUserInfo, so events from here on refresh the views again.
        mIsOnresume = true;
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugUtils.output(this, DebugUtils.MODE_ALL, TAG, "onDestroy ");
        // Updates the first-login flag again and unregisters both receivers registered in
        // onCreate; each unregister must match its own registration.
        spUtil.setFirstLoginStatus();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mUsbReceiver);
    }

    /**
     * Drops events while paused; the views are still correct later because onResume calls
     * setUserInfo. A disconnect also clears the stored BLE device, so the next onCreate does not
     * reconnect to it. READY is only logged.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mIsOnresume) {
                return;
            }
            switch (intent.getAction()) {
                case AppContext.BROADCAST_BLE_DEVICE_STATE_CONNECT:
                    DebugUtils.output(MainSlidingMenuActivity.this, DebugUtils.MODE_ALL, TAG, "BROADCAST_BLE_DEVICE_STATE_CONNECT");
                    setUserInfo();
                    break;
                case AppContext.BROADCAST_BLE_DEVICE_STATE_DISCONNECT:
                    DebugUtils.output(MainSlidingMenuActivity.this, DebugUtils.MODE_ALL, TAG, "BROADCAST_BLE_DEVICE_STATE_DISCONNECT");
                    setUserInfo();
                    spUtil.clearBle();
                    break;
                case AppContext.BROADCAST_BLE_DEVICE_STATE_READY:
                    DebugUtils.output(MainSlidingMenuActivity.this, DebugUtils.MODE_ALL, TAG, "onBleDeviceReady");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The three actions here must match the cases in mBroadcastReceiver.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppContext.BROADCAST_BLE_DEVICE_STATE_CONNECT);
        intentFilter.addAction(AppContext.BROADCAST_BLE_DEVICE_STATE_DISCONNECT);
        intentFilter.addAction(AppContext.BROADCAST_BLE_DEVICE_STATE_READY);
        return intentFilter;
    }

    /**
     * 弹出退出登录或断开蓝牙的确认框
     */
    public void showLogOutDialog(final String flag) {
        // show() runs before setContentView because AlertDialog installs its own layout when it is
        // first shown, which would replace content set earlier.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        LinearLayout v = (LinearLayout) getLayoutInflater().inflate(
                R.layout.exit_dialog_layout, null);
        alertDialog.getWindow().setContentView(v);
        TextView diglog_msg = (TextView) v.findViewById(R.id.diglog_msg);
        // Only "0" means logout; any other flag gets the BLE disconnect text and action.
        if ("0".equals(flag)) {
            diglog_msg.setText("请确认是否退出当前登录账号");
        } else {
            diglog_msg.setText("请确认是否断开蓝牙");
        }
        TextView diglog_cancle_tx = (TextView) v.findViewById(R.id.main_dialog_cancle_tx);
        TextView diglog_exit_tx = (TextView) v.findViewById(R.id.main_dialog_exit_tx);
        diglog_cancle_tx.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PARAM.LOG_E("----取消退出-----");
                alertDialog.cancel();
            }
        });
        diglog_exit_tx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout clears the user, reloads and refreshes the views, then clears the stored
                // BLE device. The other branch only asks the manager to disconnect; the BLE row
                // updates when setUserInfo next runs, from the disconnect broadcast or onResume.
                alertDialog.cancel();
                if ("0".equals(flag)) {
                    PARAM.LOG_E("----退出-----");
                    spUtil.clearUserInfo();
                    userInfo = spUtil.getUserInfo();
                    setUserInfo();
                    spUtil.clearBle();
                } else {
                    mConnectionManager.disconnectBleDevice();
                }
            }
        });
    }

    //usb相关

    /**
     * USB管理状态
     */
    private UsbDeviceManager mUsbManager = null;


    /**
     * 接收广播
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Keeps the static flags in UsbDeviceManager in step with the cable: detach clears isUsb and
     * isConnect, and attach sets isUsb and reopens the device through the singleton.
     */
    BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDeviceManager.isUsb = false;
                UsbDeviceManager.isConnect = false;
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDeviceManager.isUsb = true;
                mUsbManager.openDevice();
            }
        }

    };
}
