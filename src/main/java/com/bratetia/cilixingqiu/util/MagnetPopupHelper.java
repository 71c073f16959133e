/*
 * Tests whether a string is a magnet link with a 40-character hash, and shows a full-screen share
 * menu popup anchored at the bottom of an activity. showMenuPopup inflates the menu, makes the
 * PopupWindow focusable and dismissable by outside touches, wires each button through
 * bindMenuActions so every share choice calls ShareHelper and then dismisses, shows it and slides
 * the content up from below.
 */
package com.bratetia.cilixingqiu.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.sitecache.ShareHelper;

public class MagnetPopupHelper {

    /**
     * 是否是磁力链接规则：
     *      1.是否以 magnet:?xt=urn:btih: 开头
     *      2.其后是否为连续40个 0-9a-zA-Z 字符
     * @param url 要检查的链接
     * @return true -> 为磁力链接
     */
    public static boolean isMagnetLink(String url) {
        // Shorter strings cannot hold the 20-character prefix plus a 40-character hash; only
        // characters 20 to 59 are checked, so trailing parameters such as "&dn=" are allowed.
        if (url.length() < 60) {
            return false;
        } else {
            String hash = url.substring(20, 60);
            // The prefix check is case-sensitive, so "MAGNET:?xt=urn:btih:" fails; a 32-character
            // hash followed by "&" also fails, because the "&" falls inside the 40 checked
            // characters.
            if ("magnet:?xt=urn:btih:".equals(url.substring(0, 20)) && hash.matches("^[a-z0-9A-Z]+$")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 事件绑定
     */
    public static void bindMenuActions(PopupWindow popupWindow, View contentView) {
        // Each id must exist in contentView, since a missing one makes findViewById return null
        // and the listener call below fail.
        View cancel = contentView.findViewById(R.id.cancel);
        ImageView weibo = contentView.findViewById(R.id.weibo);
        ImageView qq = contentView.findViewById(R.id.qq);
        ImageView weixin = contentView.findViewById(R.id.weixin);
        ImageView weixinCircle = contentView.findViewById(R.id.weixin_circle);
        // 分享到微博
        weibo.setOnClickListener(v -> {
            ShareHelper.shareToWeibo();
            popupWindow.dismiss();
        });
        // 分享到QQ
        qq.setOnClickListener(v -> {
            ShareHelper.shareToQq();
            popupWindow.dismiss();
        });
        // 分享到微信
        weixin.setOnClickListener(v -> {
            ShareHelper.shareToWechat();
            popupWindow.dismiss();
        });
        // 分享到朋友圈
        weixinCircle.setOnClickListener(v -> {
            ShareHelper.shareToMoments();
            popupWindow.dismiss();
        });
        // 取消退出
        cancel.setOnClickListener(v -> popupWindow.dismiss());
    }

    public static void showMenuPopup(Activity activity) {
        View contentView = LayoutInflater.from(activity).inflate(R.layout.cilixingqiu_menu, null);
        // Both dimensions match the parent, so the popup covers the whole window area it is shown
        // in.
        PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOnDismissListener(popupWindow::dismiss);
        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 获取焦点
        popupWindow.setFocusable(true);
        // 允许点击外部区域进行取消
        popupWindow.setOutsideTouchable(true);
        // 加载动画
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0);
        // The content starts one parent height below its place (Y from 1 to 0, relative to the
        // parent) and slides up over 200 ms, speeding up as it goes.
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(200);
        // 事件绑定
        bindMenuActions(popupWindow, contentView);
        // 弹窗处理和底部居中定位
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // The anchor must be present in the activity's current layout, since showAtLocation takes
        // its window from this view.
        View controlLayout = activity.findViewById(R.id.homepage);
        popupWindow.showAtLocation(controlLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // The slide runs on the content view after the popup is shown, rather than through a popup
        // animation style.
        contentView.startAnimation(animation);
    }
}
