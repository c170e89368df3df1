/*
 * Lists the bank cards bound to the signed-in user. The stored user's ID and access token go to a
 * GetBindCardTask that talks through the app-wide connection manager. The task is handed the very
 * list the adapter shows, so on success the listener only has to refresh the adapter. On failure
 * the task's response message appears under the list.
 */
package com.draneza.Zyecb.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.draneza.Zyecb.adapter.CardListAdapter;
import com.draneza.Zyecb.app.AppContext;
import com.draneza.Zyecb.bean.UserInfo;
import com.draneza.Zyecb.util.SharedPreferencesUtil;
import com.quavovik.minipay.lib.business.bean.CustCardBean;
import com.quavovik.minipay.lib.business.task.BaseTask;
import com.quavovik.minipay.lib.business.task.GetBindCardTask;

import java.util.ArrayList;

//银行卡管理：用户绑定的银行卡
public class CardListManagementActivity extends AppCompatActivity {
    /**
     * Shared by mAdapter and the task: it is passed to the task in init, and what it holds shows
     * after notifyDataSetChanged.
     */
    private ArrayList<CustCardBean> mList = new ArrayList<>();
    private CardListAdapter mAdapter;
    private TextView messageTx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        messageTx = (TextView) findViewById(R.id.card_list_message);
        mAdapter = new CardListAdapter(this, mList, null);
        ((ListView) findViewById(R.id.card_list)).setAdapter(mAdapter);

        UserInfo user = new SharedPreferencesUtil(this).getUserInfo();
        // The connection manager comes from AppContext, so this task uses the same connection as
        // the rest of the app.
        final GetBindCardTask task = new GetBindCardTask(((AppContext) getApplicationContext()).getConnectionManager());
        task.init(user.getUserID(), user.getAccessToken(), mList);
        task.setOnListener(new BaseTask.OnTaskListener() {
            @Override
            public void onSuccess() {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int code) {
                // Refreshed here too, so the list shows whatever it holds when the task fails,
                // next to the error message.
                mAdapter.notifyDataSetChanged();
                messageTx.setText(task.getResponseMsg());
                messageTx.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStateChange(int state) {
            }
        });
        task.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
