/*
 * Sets up RecyclerViews for a grid and two horizontal lists, and builds the detail header view for
 * a media item. Each setup method gives the list a default item animator and a layout manager,
 * sets the click listener on the adapter and then attaches it; the grid variant also turns off
 * load-more on the refresh layout. createMediaView fills the header from a MsgBean and uses its
 * type to decide whether the summary starts expanded and whether the detail block sits behind a
 * toggle. The expanded field is shared by every view one instance creates.
 */
package com.bratetia.cilixingqiu.util;

import android.annotation.SuppressLint;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.ChoiceNumberAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.LinkAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.PlatformAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.vip.MediaActivity;
import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class MediaViewHelper {
    /**
     * Whether the summary currently has no line limit; createMediaView resets it from the media
     * type, and taps on the detail block flip it.
     */
    private boolean expanded = false;

    /**
     * spanCount is the number of grid columns; GridLayoutManager rejects values below 1.
     */
    public static void setupGridList(RecyclerView rv, RefreshLayout refreshLayout, LinkAdapter linkAdapter, LinkAdapter.LinkClickListener clickListener, int spanCount) {
        GridLayoutManager layoutManager = new GridLayoutManager(MyApplication.getContext(), spanCount);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(layoutManager);
        linkAdapter.setListener(clickListener);
        rv.setAdapter(linkAdapter);
        refreshLayout.setEnableLoadMore(false);
    }

    public static void setupHorizontalPlatformList(RecyclerView rv, PlatformAdapter mediaPlatformAdapter, PlatformAdapter.OnPlatformClickListener clickListener) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(MyApplication.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(layoutManager);
        mediaPlatformAdapter.setListener(clickListener);
        rv.setAdapter(mediaPlatformAdapter);
    }

    /**
     * Same steps as setupHorizontalPlatformList, only with the choice adapter and its listener
     * type.
     */
    public static void setupHorizontalChoiceList(RecyclerView rv, ChoiceNumberAdapter choiceNumberAdapter, ChoiceNumberAdapter.OnChoiceClickListener clickListener) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(MyApplication.getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv.setItemAnimator(new DefaultItemAnimator());
        rv.setLayoutManager(layoutManager);
        choiceNumberAdapter.setListener(clickListener);
        rv.setAdapter(choiceNumberAdapter);
    }

    /**
     * 创建详情页显示 View
     */
    public View createMediaView(MediaActivity activity, MsgBean msgBean) {
        // Inflated from the activity so its theme applies; with a null parent the XML root's
        // layout attributes are ignored.
        LayoutInflater inflater = LayoutInflater.from(activity);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.cilixingqiu_media, null, false);

        LinearLayout container = view.findViewById(R.id.media_container);
        ImageView delete = view.findViewById(R.id.delete);
        // Delete hides only the inner container; the returned view itself stays where it was
        // added.
        delete.setOnClickListener(v -> container.setVisibility(View.GONE));

        LinearLayout textLayout = view.findViewById(R.id.item_detail);
        TextView detailToggle = view.findViewById(R.id.toggle_detail);
        // The toggle shows or hides the whole detail block, independently of the line limit
        // changed by tapping the block.
        detailToggle.setOnClickListener(v -> {
            int visibility = textLayout.getVisibility();
            textLayout.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
        });

        TextView details = view.findViewById(R.id.summary);

        // From expanded the summary drops to 3 lines; otherwise the limit is lifted to
        // Integer.MAX_VALUE.
        textLayout.setOnClickListener(v -> {
            int maxLine;
            if (expanded) {
                expanded = false;
                maxLine = 3;
            } else {
                maxLine = Integer.MAX_VALUE;
                expanded = true;
            }
            details.setMaxLines(maxLine);
        });

        // 电影和电视剧的判断
        if ("电影".equals(msgBean.getType())) {
            expanded = true;
        } else {
            expanded = false;
            details.setMaxLines(3);
        }

        TextView media_number = view.findViewById(R.id.media_number);
        media_number.setText(msgBean.getNumber());
        media_number.setVisibility(View.VISIBLE);

        // The cover is always hidden in this view.
        View photo = view.findViewById(R.id.media_cover);
        photo.setVisibility(View.GONE);

        // Movies hide the toggle and show details directly; TV series hide details behind the
        // toggle; any other type keeps the visibilities from the layout file.
        if ("电影".equals(msgBean.getType())) {
            detailToggle.setVisibility(View.GONE);
            textLayout.setVisibility(View.VISIBLE);
        } else if ("电视剧".equals(msgBean.getType())) {
            detailToggle.setVisibility(View.VISIBLE);
            textLayout.setVisibility(View.GONE);
        }

        TextView media_area = view.findViewById(R.id.media_area);
        media_area.setText(msgBean.getArea());

        TextView media_actor = view.findViewById(R.id.media_actor);
        // A null or empty actor hides the actor row; area is set without such a check.
        if (msgBean.getActor() != null && !msgBean.getActor().equals("")) {
            media_actor.setText(msgBean.getActor());
        } else {
            media_actor.setVisibility(View.GONE);
        }

        return view;
    }

}
