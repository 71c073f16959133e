/*
 * Renders each MediaEntry as a titled section holding its own nested RecyclerView of the entry's
 * messages. Entries marked as lists get a vertical list backed by MsgAdapter; all others get a
 * three-column grid backed by MsgImageAdapter. Taps in a nested list are passed up as a pair: the
 * section's index in this adapter and the item's index in the nested one. Every bind gives the
 * nested view a new layout manager, item animator and adapter, so nothing from the entry bound
 * before carries over.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.spider.entry.Banner.MediaEntry;

import java.util.List;

public class MediaAdapter extends BaseQuickAdapter<MediaEntry, BaseViewHolder> {
    private OnMediaClickListener listener;

    public MediaAdapter(@Nullable List<MediaEntry> data) {
        super(R.layout.item_media, data);
    }
    public void setListener(OnMediaClickListener listener) {
        this.listener = listener;
    }
    @Override
    protected void convert(BaseViewHolder helper, MediaEntry item) {
        // Header views are subtracted so position indexes this adapter's data list; the nested
        // click handlers below capture it.
        final int position = helper.getLayoutPosition() - getHeaderLayoutCount();
        TextView title = helper.getView(R.id.head_txt_option);
        title.setText(item.getType());
        RecyclerView recyclerView = helper.getView(R.id.list_view);
        // Copies the nested view's current params, then sets new margins; the -15 top margin moves
        // the list up toward the title.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(recyclerView.getLayoutParams());
        BaseQuickAdapter adapter;
        if (item.isList()) {
            // List sections have no side margins, while grid sections use 12 px on each side.
            params.setMargins(0,-15,0,0);
            recyclerView.setLayoutParams(params);
            // Layout managers are built with the application context from MyApplication rather
            // than the item view's context.
            LinearLayoutManager manager = new LinearLayoutManager(MyApplication.getContext());
            //组织好LayoutManager，设置显示样式，默认为竖向,可以设置横向
            manager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(manager);
            adapter = new MsgAdapter(item.getMsg());
            ((MsgAdapter)adapter).setListener(new MsgAdapter.MsgClickListener() {
                @Override
                public void onItemClick(int index) {
                    if(listener!=null){
                        listener.onItemClick(position,index);
                    }
                }

                // A long click in the nested list is reported through onSubItemClick, not
                // onItemClick.
                @Override
                public void onItemLongClick(int index) {
                    if(listener!=null){
                        listener.onSubItemClick(position,index);
                    }
                }
            });
        } else {
            params.setMargins(12,-15,12,0);
            recyclerView.setLayoutParams(params);
            // Three columns: seven messages fill rows of 3, 3 and 1.
            GridLayoutManager manager = new GridLayoutManager(MyApplication.getContext(),3);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setLayoutManager(manager);
            adapter = new MsgImageAdapter(item.getMsg());
            ((MsgImageAdapter) adapter).setListener(new MsgImageAdapter.MsgImageClickListener() {
                @Override
                public void onItemClick(int index) {
                    if (listener!=null) {
                        listener.onItemClick(position,index);
                    }
                }
                // Same mapping as the list branch: a long click goes to onSubItemClick.
                @Override
                public void onItemLongClick(int index) {
                    if (listener!=null) {
                        listener.onSubItemClick(position,index);
                    }
                }
            });
        }
        //设置Adapter
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
    /**
     * position is the section in this adapter; index is the item within that section's nested
     * list.
     */
    public interface OnMediaClickListener {
        void onItemClick(int position,int index);
        void onSubItemClick(int position,int index);
    }
}
