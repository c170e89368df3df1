package com.draneza.Zyecb.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draneza.Zyecb.R;

import java.util.ArrayList;

/**
 * Adapter for the side menu; items are only ever appended, in the order the add methods are
 * called.
 */
public class LeftListViewAdapter extends BaseAdapter {
    private ArrayList<LeftMenuItem> mList = null;
    private Context mContext = null;

    public LeftListViewAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
    }

    /**
     * resStr is a string resource id, resolved once when the item is added, so a later locale
     * change does not update the title.
     */
    public void addLeftMenuItem(int resStr, int iconId, int tag) {
        mList.add(new LeftMenuItem(mContext.getString(resStr), iconId, tag));
    }

    /**
     * Takes a ready-made title for entries not backed by a resource.
     */
    public void addLeftMenuItem(String title, int iconId, int tag) {
        mList.add(new LeftMenuItem(title, iconId, tag));
    }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        // Items added after the list is shown only appear once notifyDataSetChanged is called.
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
    public LeftMenuItem getItem(int position) {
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
        // Items are never removed, so the position is a stable id here.
        return position;
    }

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the layout file
     * and you will not need to call {@link android.view.LayoutInflater#inflate(int, ViewGroup, boolean)}.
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
        ViewHolder viewHolder;
        if(convertView == null) {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so row layout params come from the list's defaults.
            convertView = View.inflate(mContext, R.layout.left_listview_item, null);
            viewHolder.imgeView = (ImageView) convertView.findViewById(R.id.left_item);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.left_item_tx);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // iconId must be a valid drawable resource, otherwise setImageResource fails to load it.
        viewHolder.imgeView.setImageResource(mList.get(position).getIconId());
        viewHolder.textView.setText(mList.get(position).getTitle());

        return convertView;
    }

    /**
     * Caches the row's child views in the row's tag so recycled rows need no lookups.
     */
    private class ViewHolder {
        private ImageView imgeView;
        private TextView textView;
    }

    /**
     * tag is an app-defined value that identifies the menu action, kept apart from the position;
     * it is not read by this adapter.
     */
    public class LeftMenuItem {
        private String mTitle;
        private int mIconId;
        private int mTag;

        public LeftMenuItem(String title, int iconId, int tag) {
            mTitle = title;
            mIconId = iconId;
            mTag = tag;
        }

        public int getIconId() {
            return mIconId;
        }

        public int getTag() {
            return mTag;
        }

        public String getTitle() {
            return mTitle;
        }
    }
}
