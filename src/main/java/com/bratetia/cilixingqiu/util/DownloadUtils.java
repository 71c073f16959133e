/*
 * Helpers for the download screens: reading a file's size and the free storage, formatting byte
 * counts, binding the title bar and building the header view for a download entry. formatSize is
 * shared: getAvailableSpace formats with it, and showAvailableSpace reads the formatted unit back
 * to pick a text color. createItemView is the only instance method; it builds the view through
 * createDownloadView, adds it as the adapter's header and toggles the summary's line limit on each
 * tap using the expanded field.
 */
package com.bratetia.cilixingqiu.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.StatFs;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.mvp.ui.activity.adapter.FilmDownloadAdapter;
import com.bratetia.cilixingqiu.spider.entry.DownloadBean;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class DownloadUtils {
    /**
     * Line-limit state kept per DownloadUtils object and shared by every view that object's
     * createItemView has built; starting at true means the first tap collapses.
     */
    private boolean expanded = true;

    /**
     * Returns 0 when the file is missing from the public Downloads folder; otherwise returns
     * its size, which may pass 2 GB.
     */
    public static long getLocalFileSize(String name) throws Exception {
        // The name is appended after a slash as given, so a relative path with subfolders also
        // resolves under Downloads.
        String downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
        File file = new File(downloadsDir + name);
        FileInputStream fis = null;
        //文件是否存在
        if (file.exists()) {
            //文件输入流
            fis = new FileInputStream(file);
            //返回文件数据字节大小
            try {
                // The finally block closes the stream after the size is read, including when
                // reading throws.
                return fis.getChannel().size();
            } finally {
                fis.close();
            }
        }else{
            return 0;
        }
    }

    /**
     * Five units, so formatSize stops at index 4 and anything larger stays in TB.
     */
    private static String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 将文件大小格式化
     */
    public static String formatSize(float size) {
        int index = 0;
        // Divides only while the value is strictly above 1024: exactly 1024 prints "1024.0B",
        // while 1536 becomes 1.5 at index 1 and prints "1.5KB".
        while (size > 1024 && index < 4) {
            size = size / 1024;
            index++;
        }
        // The default locale chooses the decimal mark, so some locales print "1,5KB".
        return String.format(Locale.getDefault(), "%.1f%s", size, UNITS[index]);
    }

    /**
     * 设置标题栏的标题和返回按钮，隐藏右侧图标
     */
    public static ImageView bindTitleBar(AppCompatActivity activity, View rootView, String title) {
        // 设置标题
        ((TextView)rootView.findViewById(R.id.head_txt_option)).setText(title);
        // 添加返回按钮
        ImageView back = rootView.findViewById(R.id.head_option_back);
        back.setOnClickListener(v -> activity.finish());
        // 设置右图标隐藏
        ImageView headOptionDown = rootView.findViewById(R.id.head_option_down);
        // INVISIBLE keeps the icon's space in the layout, unlike GONE.
        headOptionDown.setVisibility(View.INVISIBLE);

        return headOptionDown;
    }

    /**
     * 获取剩余空间
     */
    @SuppressLint("NewApi")
    public static String getAvailableSpace() {
        // Measures the primary external storage volume, not the Downloads folder that
        // getLocalFileSize reads from.
        String path = Environment.getExternalStorageDirectory().getPath();
        StatFs stat = new StatFs(path);
        // Bytes available to this app; for example 3221225472 is divided three times and formats
        // as "3.0GB".
        long availableBytes = stat.getAvailableBytes();
        return formatSize(availableBytes);
    }

    /**
     * 创建下载列表
     */
    public static View createDownloadView(DownloadBean data) {
        LayoutInflater inflater = LayoutInflater.from(MyApplication.getContext());
        // With a null parent, layout attributes set on the XML root are ignored.
        View view = inflater.inflate(R.layout.cilixingqiu_downloads, null, false);

        LinearLayout textLayout = view.findViewById(R.id.item_detail);
        TextView details = view.findViewById(R.id.summary);
        ViewGroup.LayoutParams detailParams = details.getLayoutParams();
        // Forcing wrap_content lets the summary grow and shrink when createItemView changes its
        // maxLines.
        detailParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        details.setLayoutParams(detailParams);

        ImageView photo = view.findViewById(R.id.logo);

        // A null or empty brief hides the detail block with GONE so it takes no space.
        if (data.getBrief() != null && !"".equals(data.getBrief()) && data.getBrief().length() > 0) {
            textLayout.setVisibility(View.VISIBLE);
            details.setText(data.getBrief());
            textLayout.performClick();
        } else {
            textLayout.setVisibility(View.GONE);
        }
        if (data.getImageUrl() != null && !"".equals(data.getImageUrl()) && data.getImageUrl().length() > 0) {
            photo.setVisibility(View.VISIBLE);
            // Glide loads asynchronously with the application context, so the request follows the
            // application's lifecycle rather than an activity's.
            Glide.with(MyApplication.getContext()).load(data.getImageUrl()).into(photo);
        } else {
            photo.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * 控制容量的颜色
     */
    public static void showAvailableSpace(TextView view) {
        // Color depends only on the unit: free space shown in MB (above 1 MiB up to 1 GiB, e.g.
        // "512.0MB") gets colorAccent; B, KB, GB and TB all get colorPrimary.
        if (DownloadUtils.getAvailableSpace().contains("MB")) {
            view.setTextColor(MyApplication.getContext().getResources().getColor(R.color.colorAccent));
        } else {
            view.setTextColor(MyApplication.getContext().getResources().getColor(R.color.colorPrimary));
        }
        // A second StatFs read happens here, so the shown figure can differ slightly from the one
        // used to pick the color.
        view.setText("容量剩余：" + DownloadUtils.getAvailableSpace());
    }

    public TextView createItemView(FilmDownloadAdapter adapter, DownloadBean data) {
        View view = createDownloadView(data);
        TextView details = view.findViewById(R.id.summary);
        // Each tap flips expanded: from true the summary is limited to 3 lines, the next tap
        // removes the limit.
        details.setOnClickListener(v -> {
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

        TextView action = view.findViewById(R.id.action);
        // The whole view becomes the adapter's header; the caller gets only its action view back.
        adapter.addHeaderView(view);
        return action;
    }

}
