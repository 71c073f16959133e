/*
 * Builds the dialogs and menu rows for one download task, working on a shared list of DownloadBean
 * items and a position index. For file choice it also takes a parallel list of FilmBean rows,
 * where row i matches the task's file priority i. Click handlers change flags on the bean, then
 * pass work to the download service through DownloadManager's intent helpers, and most of them
 * then dismiss the menu dialog. File selection runs bindSelectFiles, then showFileSelectDialog,
 * then confirmSelection, which writes the choices back as priorities. Adding a magnet link
 * serializes a new bean to JSON for DownloadManager.addToDownloadList.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.download;

import android.app.Activity;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.frostwire.jlibtorrent.Priority;
import com.google.gson.Gson;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.util.MagnetPopupHelper;
import com.bratetia.cilixingqiu.util.NavigationHelper;
import com.bratetia.cilixingqiu.util.SystemUtils;
import com.bratetia.cilixingqiu.cache.WifiOnlySettings;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.FilmAdapter;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.TorrentDownloadAdapter;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;
import com.bratetia.cilixingqiu.spider.entry.FilmBean;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.io.File;
import java.util.List;

/**
 * 下载任务相关对话框与菜单项绑定：复制链接、删除、文件选择、预览、开始/暂停、添加磁力链接
 */
public class DownloadDialogs {

    /** 确认选中文件并更新下载优先级 */
    public static void confirmSelection(TorrentDownloadAdapter adapter,
                                        List<DownloadBean> dataList, int position,
                                        AlertDialog dialog, List<FilmBean> filmList) {
        // The first pass only checks whether any row is chosen, so an all-cleared list changes
        // nothing and shows a toast; an empty filmList ends up there too.
        boolean selected = false;
        for (int i = 0; i < filmList.size(); i++) {
            if (filmList.get(i).getChoice()) selected = true;
        }
        if (selected) {
            // Row i maps to priority slot i, the same order buildFilmBeans used; for example,
            // choices [true, false, true] become [NORMAL, IGNORE, NORMAL]. The priority array must
            // hold at least filmList.size() entries.
            for (int i = 0; i < filmList.size(); i++) {
                if (filmList.get(i).getChoice()) {
                    dataList.get(position).getFilePriorities()[i] = Priority.NORMAL;
                } else {
                    dataList.get(position).getFilePriorities()[i] = Priority.IGNORE;
                }
            }
            // Clears the finished flag after a new choice, so preview shows 预览视频 rather than 播放视频
            // and the 5% progress check applies again.
            dataList.get(position).setFinished(false);
            adapter.notifyDataSetChanged();
            // The service receives the whole bean, priorities included, under the key bean.
            DownloadManager.sendServiceBean("download_choice", "bean",
                    dataList.get(position));
            Toast.makeText(MyApplication.getContext(), "选择成功", Toast.LENGTH_SHORT).show();
            // The dialog closes only on success; with nothing chosen it stays open so the user can
            // pick again.
            dialog.dismiss();
        } else {
            Toast.makeText(MyApplication.getContext(), "无选中内容", Toast.LENGTH_SHORT).show();
        }
    }

    /** 删除单个文件（仅文件，不删除目录） */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        // isFile is false for directories and missing paths, and the && chain stops there, so
        // delete is only tried on an existing regular file; the result is false whenever any step
        // fails.
        return file.isFile() && file.exists() && file.delete();
    }

    /** 绑定“复制磁力链接”菜单项 */
    public static void bindCopyMagnetOption(View view, AlertDialog menuDialog, List<DownloadBean> dataList, int position) {
        ImageView iv = view.findViewById(R.id.iv_start);
        TextView tv = view.findViewById(R.id.tv_start);
        // The copy flag picks the white or black icon and text; the click below sets it, and
        // DownloadManager resets it to false whenever the list is loaded or a task is added.
        if (dataList.get(position).isCopy()) {
            iv.setImageResource(R.drawable.details_copy_white);
            tv.setTextColor(MyApplication.getContext().getResources().getColor(R.color.white));
        } else {
            iv.setImageResource(R.drawable.details_copy_black);
            tv.setTextColor(MyApplication.getContext().getResources().getColor(R.color.black));
        }
        view.findViewById(R.id.ll_copy_magnet).setOnClickListener((v) -> {
            dataList.get(position).setCopy(true);
            SystemUtils.copyToClipboard(dataList.get(position).getMagnetUrl());
            menuDialog.dismiss();
        });
    }

    /** 绑定“删除任务”菜单项 */
    public static void bindDeleteOption(Activity activity, View view, AlertDialog menuDialog,
                                        List<DownloadBean> dataList, int position,
                                        boolean needFinish) {
        view.findViewById(R.id.ll_delete).setOnClickListener((v) -> {
            // The confirmation dialog is opened before this menu closes; needFinish is passed on
            // so that deleting can also close the hosting activity.
            showDeleteDialog(activity, dataList.get(position), needFinish);
            menuDialog.dismiss();
        });
    }

    /** 绑定“选择下载文件”菜单项，多文件任务才显示 */
    public static void bindSelectFiles(Activity activity, View view, AlertDialog menuDialog,
                                       List<DownloadBean> dataList, int position,
                                       TorrentDownloadAdapter adapter, List<FilmBean> filmList,
                                       View targetView, FilmAdapter filmAdapter) {
        LinearLayout llSelect = view.findViewById(R.id.ll_file_select);
        TextView tvSelectOption = view.findViewById(R.id.tv_select_option);
        TextView tvSelectNum = view.findViewById(R.id.tv_select_num);
        // Only tasks with more than one file show the row; for example, 2 of 5 files chosen shows
        // 已选下载文件 2, and none chosen shows the plain label with no number.
        if (dataList.get(position).getNumFiles() > 1) {
            llSelect.setVisibility(View.VISIBLE);
            int count = 0;
            for (int i = 0; i < filmList.size(); i++) {
                if (filmList.get(i).getChoice()) count++;
            }
            if (count > 0) {
                tvSelectOption.setText("已选下载文件 ");
                tvSelectNum.setText("" + count);
            } else {
                tvSelectOption.setText("选择下载文件");
                tvSelectNum.setText("");
            }
        } else {
            llSelect.setVisibility(View.GONE);
        }

        // The listener is attached even when the row is GONE, but a GONE view takes no clicks, so
        // it only matters for multi-file tasks.
        llSelect.setOnClickListener((v) -> {
            showFileSelectDialog(activity, adapter, dataList, position, targetView, filmAdapter, filmList);
            menuDialog.dismiss();
        });
    }

    /** 绑定“预览/播放视频”菜单项：无视频或进度不足 5% 时仅提示 */
    public static void bindPreview(View view, AlertDialog menuDialog, List<DownloadBean> dataList, int position) {
        LinearLayout llPreview = view.findViewById(R.id.ll_preview);
        TextView tvPreviewOption = view.findViewById(R.id.tv_preview_option);
        // index ends as the last video file's position, but only whether it is still -1 matters:
        // -1 means no name passed isVideoFile, which includes a null fileNames.
        int index = -1;
        String[] fileNames = dataList.get(position).getFileNames();
        if (fileNames != null) {
            for (int i = 0; i < fileNames.length; i++) {
                if (SystemUtils.isVideoFile(fileNames[i])) index = i;
            }
        }
        llPreview.setVisibility(View.VISIBLE);
        tvPreviewOption.setText(dataList.get(position).isFinished() ? "播放视频" : "预览视频");
        // One of three listeners is chosen at bind time, not at click time. No video gives a
        // toast; progress above 0.05 or a finished task opens the content; anything else, such as
        // an unfinished task at 0.04, gives the 5% toast.
        llPreview.setOnClickListener((index == -1) ? (v) -> Toast.makeText(MyApplication.getContext(), "无视频文件", Toast.LENGTH_SHORT).show()
                : ((dataList.get(position).getProgress() > 0.05D || dataList.get(position).isFinished()) ? (v) -> {
            // A paused, unfinished task is resumed before it is opened, but only when Wi-Fi is
            // connected or the Wi-Fi-only setting is off; otherwise it opens without resuming.
            if (!dataList.get(position).isFinished() && dataList.get(position).isPause()
                    && (SystemUtils.isWifiConnected(MyApplication.getContext()) || !WifiOnlySettings.isJustWifi())) {
                // The local pause flag is cleared too, so the list matches the start request sent
                // next.
                dataList.get(position).setPause(false);
                DownloadManager.sendServiceBean("download_start", "bean", dataList.get(position));
            }
            NavigationHelper.openContent(dataList.get(position));
            menuDialog.dismiss();
        } : (v) -> Toast.makeText(MyApplication.getContext(), "下载完成量 < 5%，暂无法预览", Toast.LENGTH_SHORT).show()));
    }

    /** 绑定“开启/暂停任务”菜单项，同时进行的任务不超过 10 个 */
    public static void bindToggleTask(View view, AlertDialog menuDialog, List<DownloadBean> dataList, int position) {
        ImageView ivOption1 = view.findViewById(R.id.iv_option1);
        TextView tvOption1 = view.findViewById(R.id.tv_option1);
        // Paused tasks show the black start icon and 开启任务; running tasks show the white pause icon
        // and 暂停任务.
        if (dataList.get(position).isPause()) {
            ivOption1.setImageDrawable(MyApplication.getContext().getResources()
                    .getDrawable(R.drawable.details_start_black));
            tvOption1.setText("开启任务");
            tvOption1.setTextColor(MyApplication.getContext().getResources().getColor(R.color.black));
        } else {
            ivOption1.setImageDrawable(MyApplication.getContext().getResources()
                    .getDrawable(R.drawable.details_paush_white));
            tvOption1.setText("暂停任务");
            tvOption1.setTextColor(MyApplication.getContext().getResources().getColor(R.color.white));
        }
        view.findViewById(R.id.ll_option).setOnClickListener((v) -> {
            if (dataList.get(position).isPause()) {
                // Starting is refused for lack of Wi-Fi only while the Wi-Fi-only setting is on.
                if (!SystemUtils.isWifiConnected(MyApplication.getContext()) && WifiOnlySettings.isJustWifi()) {
                    Toast.makeText(MyApplication.getContext(), "WIFI未连接", Toast.LENGTH_SHORT).show();
                } else {
                    // Counts every task that is not paused across the whole list; finished tasks
                    // count only if their pause flag is false, and loadDownloadList sets it true
                    // for them. With 9 running, the tap starts a tenth; with 10, it shows the
                    // limit toast.
                    int count = 0;
                    for (int i = 0; i < dataList.size(); i++) {
                        if (!dataList.get(i).isPause()) count++;
                    }
                    if (count < 10) {
                        DownloadManager.sendServiceBean("download_start", "bean", dataList.get(position));
                    } else {
                        Toast.makeText(MyApplication.getContext(), "任务上线！无法开启", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // Pausing needs only the hash, sent as a String extra.
                DownloadManager.sendServiceExtra("download_pause", "hash", dataList.get(position).getHash());
            }
            // The menu closes on every path, including refusals.
            menuDialog.dismiss();
        });
    }

    /** 删除确认对话框 */
    public static void showDeleteDialog(Activity activity, DownloadBean bean, boolean needFinish) {
        View view = LayoutInflater.from(activity)
                .inflate(R.layout.pop_up_window, null);
        // Each call builds a new dialog from a freshly inflated layout, so nothing is shared
        // between calls.
        final AlertDialog dialog = new AlertDialog.Builder(activity,
                R.style.downloadDialogAnim).create();
        dialog.setView(view);

        TextView tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText("确认删除任务");
        view.findViewById(R.id.tv_message).setVisibility(View.INVISIBLE);
        // The generic layout's cancel and confirm buttons are reused: the left one also deletes
        // the files, and the right one deletes only the task.
        TextView deleteWithFilesText = view.findViewById(R.id.tv_cancel);
        TextView deleteTaskText = view.findViewById(R.id.tv_confirm);
        deleteWithFilesText.setText("同时删除文件");

        deleteWithFilesText.setOnClickListener((v) -> {
            // File removal runs on a background thread, while the delete request goes to the
            // service at once without waiting for it.
            new Thread(() -> {
                if (bean.getFileNames() != null) {
                    for (int i = 0; i < bean.getFilePaths().size(); i++) {
                        // Each stored path is relative to the public Downloads folder, where the
                        // service saves them.
                        deleteFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                + "/" + bean.getFilePaths().get(i));
                    }
                }
            }).start();
            DownloadManager.sendServiceExtra("download_delete", "hash", bean.getHash());
            dialog.dismiss();
            // With needFinish set, the hosting activity closes as well.
            if (needFinish) activity.finish();
        });

        deleteTaskText.setOnClickListener((v) -> {
            DownloadManager.sendServiceExtra("download_delete", "hash", bean.getHash());
            dialog.dismiss();
            if (needFinish) activity.finish();
        });
        dialog.show();
    }

    /** 文件选择对话框（含全选逻辑） */
    public static void showFileSelectDialog(Activity activity, TorrentDownloadAdapter adapter,
                                            List<DownloadBean> dataList, int position,
                                            View targetView, FilmAdapter filmAdapter,
                                            List<FilmBean> filmList) {
        TextView tvConfirm = targetView.findViewById(R.id.tv_confirm);
        TextView tvCancel = targetView.findViewById(R.id.tv_cancel);
        CheckBox cb = targetView.findViewById(R.id.cb_all_select);

        int count = 0;
        for (int i = 0; i < filmList.size(); i++) {
            if (filmList.get(i).getChoice()) count++;
        }
        // With every file chosen, the box starts checked. An empty list also counts, because 0
        // equals 0. Otherwise it starts unchecked, with the last call's listener gone first.
        cb.setOnCheckedChangeListener(null);
        // Without clearing the listener first, setChecked would fire the old one whenever the
        // state changes. For example, with 2 of 3 files chosen and the box left checked,
        // setChecked(false) would clear all three choices.
        cb.setChecked(count == filmList.size());
        // Toggling the box by hand sets every row to the same value; unchecking it clears them
        // all, after which confirming only gives the 无选中内容 toast.
        cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            for (int i = 0; i < filmList.size(); i++) {
                filmList.get(i).setChoice(isChecked);
            }
            filmAdapter.notifyDataSetChanged();
        });

        // A new dialog is built on each call, but targetView is whatever view the caller passes
        // in, and it can be the same object every time.
        AlertDialog dialog = new AlertDialog.Builder(activity,
                R.style.downloadDialogAnim).create();
        // the shared view may still sit in the dialog of an earlier call
        if (targetView.getParent() != null) ((ViewGroup) targetView.getParent()).removeView(targetView);
        // A view can have only one parent, and adding one that still has a parent throws
        // IllegalStateException; that is why the view is removed first.
        dialog.setView(targetView);

        tvConfirm.setOnClickListener((v) -> {
            // Confirm closes the dialog only when confirmSelection finds a chosen file; cancel
            // always closes it without writing any priorities.
            confirmSelection(adapter, dataList, position, dialog, filmList);
        });
        tvCancel.setOnClickListener((v) -> dialog.dismiss());
        dialog.show();
    }

    /** 加磁力链 */
    public static void showAddMagnetDialog(Activity activity) {
        final View view = LayoutInflater.from(activity)
                .inflate(R.layout.pop_login_window, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity,
                R.style.downloadDialogAnim).create();
        dialog.setView(view);

        TextView tvTitle = view.findViewById(R.id.tv_login_title);
        tvTitle.setText("下载磁力链接");
        EditText etMagnet = view.findViewById(R.id.et_user_name);
        etMagnet.setHint("请粘贴磁力链接...");
        // The input is prefilled with the clipboard text, so a copied link can be confirmed
        // directly.
        etMagnet.setText(SystemUtils.getClipboardText());

        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);

        tvCancel.setOnClickListener((v) -> dialog.dismiss());
        tvConfirm.setOnClickListener((v) -> {
            String magnet = etMagnet.getText().toString();
            if (MagnetPopupHelper.isMagnetLink(magnet)) {
                // The bean is declared as ListBean but built as DownloadBean; Gson serializes the
                // runtime class, so DownloadManager parses the JSON back into a full DownloadBean.
                ListBean bean = new DownloadBean();
                bean.setMagnetUrl(magnet);
                bean.setTitle("未知");
                // 去掉 20 个字符的磁力链接前缀，余下部分作为 hash
                bean.setHash(magnet.substring(20, 60));
                DownloadManager.addToDownloadList(new Gson().toJson(bean));
            } else {
                Toast.makeText(MyApplication.getContext(), "磁力链接格式错误", Toast.LENGTH_SHORT).show();
            }
            // The dialog closes whether the link was added or rejected.
            dialog.dismiss();
        });

        dialog.show();
    }
}
