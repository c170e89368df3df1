package com.draneza.Zyecb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draneza.Zyecb.R;
import com.quavovik.minipay.lib.business.bean.CustCardBean;
import com.quavovik.minipay.lib.communication.utility.StringUtils;

import java.util.ArrayList;

/**
 * Shows one row per customer card; each row carries its position so one shared click listener can
 * tell which card was tapped.
 */
public class CardListAdapter extends BaseAdapter {

    private Context mContext = null;
    private View.OnClickListener mListtener;

    private ArrayList<CustCardBean> mList;

    /**
     * The list is kept by reference, not copied; callers that change it must call
     * notifyDataSetChanged before the next layout.
     */
    public CardListAdapter(Context context, ArrayList<CustCardBean> list, View.OnClickListener listener) {
        mContext = context;
        mList = list;
        mListtener = listener;
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        // A null list passed to the constructor fails here with a NullPointerException.
        return mList.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list is reordered or items
        // are removed.
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the layout file
     * and you will not need to call {@link android.view.LayoutInflater#inflate(int, android.view.ViewGroup, boolean)}.
     * <p/>
     * To improve performance, you can opt to reuse the {@code convertView} if it is non-null.
     *
     * @param position    The position of the item within the adapter's data set of the item whose view
     *                    we want.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and of an appropriate type before using. If it is not possible to convert
     *                    this view to display the correct data, this method can create a new view.
     * @param parent      The parent that this view will eventually be attached to
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so layout params from the row's root element are not
            // applied against the list.
            convertView = View.inflate(mContext, R.layout.getcard_list_item_layout, null);
            viewHolder.cardNum = (TextView) convertView.findViewById(R.id.item_card_num_tx);
            viewHolder.bindTypeTx = (TextView) convertView.findViewById(R.id.bind_type_tx);
            // The holder is stored on the row so recycled rows skip the findViewById lookups.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // 显示卡片绑定类型 "01"借记卡"02"贷记卡"03"准贷记卡
        // An unknown or null bind type shows no type, also on a recycled row.
        viewHolder.bindTypeTx.setText("");
        if(mList.get(position).getBindType() !=null){

            if(mList.get(position).getBindType().equals("01")){
                viewHolder.bindTypeTx.setText("借记卡");
            }else if (mList.get(position).getBindType().equals("02")){
                viewHolder.bindTypeTx.setText("贷记卡");
            }else if (mList.get(position).getBindType().equals("03")){
                viewHolder.bindTypeTx.setText("准贷记卡");
            }
        }

        // The masked card number is split into groups of four separated by spaces, e.g. 16
        // characters become four groups of four.
        viewHolder.cardNum.setText(StringUtils.formatStringSep(mList.get(position).getScreenCardNo(), 4, ' '));
        // The click listener can read the position from this tag, or from the row id set below.
        viewHolder.cardNum.setTag(position);

        // Using the position as the view id means ids repeat across lists and can collide with ids
        // from layout resources.
        convertView.setId(position);
        convertView.setOnClickListener(mListtener);

        return convertView;
    }


    /**
     * Non-static inner class, so each holder keeps a reference to its adapter.
     */
    private class ViewHolder {
        public TextView cardNum;
        public TextView bindTypeTx;
    }
}
