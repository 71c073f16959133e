/*
 * Launches share flows for three external apps identified by fixed package names; each flow first
 * checks isAppInstalled and shows a toast otherwise. The shared text always comes from
 * SiteAdManager.getAdListUrl, so it is empty when no share value is stored. Image shares run in
 * two steps: an io-thread step writes the launcher icon to sharePicPath if that file is absent,
 * then a main-thread observer inserts the file into MediaStore and passes the returned content
 * string as EXTRA_STREAM. Every activity is started from the application context, which is why
 * each intent sets FLAG_ACTIVITY_NEW_TASK.
 */
package com.bratetia.cilixingqiu.sitecache;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.app.SimpleObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class ShareHelper {

    /**
     * Package names compared against the installed package list and used to build the explicit
     * component targets below.
     */
    public static String wechatPackage = "com.tencent.mm";
    public static String qqPackage = "com.tencent.mobileqq";
    public static String weiboPackage = "com.sina.weibo";

    /**
     * Read again on every call, so each share picks up the latest stored value; yields an empty
     * string when the "ad.list" row or its share field is missing.
     */
    private static String shareText() {
        return SiteAdManager.getInstance().getAdListUrl();
    }

    /**
     * Resolved once when the class loads and points into the public Downloads folder; both image
     * shares reuse this file once it exists, so it is written at most once while it stays on disk.
     */
    public static String sharePicPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOWNLOADS + File.separator + "share.png";

    /**
     * Encodes the drawable's bitmap as PNG at full quality into the given path; any failure is
     * only logged, so the caller carries on and the later gallery insert may find no file.
     */
    public static void saveDrawableToFile(int drawableId, String strFileToSave) {
        Drawable imgDrawable = MyApplication.getContext().getResources().getDrawable(drawableId);
        Bitmap content = ((BitmapDrawable) imgDrawable).getBitmap();
        try {
            OutputStream outStream = new FileOutputStream(strFileToSave);
            content.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.close();
        } catch (Exception e) {
            Log.e("TAG", "", e);
        }
    }

    /**
     * Copies the image file into the system gallery through MediaStore and returns the content URI
     * string it reports; a missing file is caught and leaves the empty string as the result.
     */
    private static String insertImageToGallery(String path) {
        String url = "";
        try {
            url = MediaStore.Images.Media.insertImage(MyApplication.getContext().getContentResolver(), path, "magnet_planet_banner.png", "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * 所要打开应用的包名
     */
    public static boolean isAppInstalled(String pkName) {
        // Compares the name exactly against every installed package fetched with flags 0, so each
        // share call repeats a full scan of the installed apps.
        final PackageManager packageManager = MyApplication.getContext().getPackageManager();//获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);//获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pkName.equals(pinfo.get(i).packageName)) {
                    return true;
                }

            }
        }
        return false;
    }

    /**
     * 分享到qq
     */
    public static void shareToQq() {
        // Sends plain text directly to a named activity in qqPackage instead of showing a chooser;
        // startActivity throws ActivityNotFoundException if that activity does not exist in the
        // installed app.
        if (isAppInstalled(qqPackage)) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
            intent.putExtra(Intent.EXTRA_TEXT, shareText());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ComponentName comp = new ComponentName(qqPackage, "com.tencent.mobileqq.activity.JumpActivity");
            intent.setComponent(comp);
            MyApplication.getContext().startActivity(intent);
        } else {
            Toast.makeText(MyApplication.getContext(), "QQ没有安装", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * 分享到微博
     */
    public static void shareToWeibo() {
        if (isAppInstalled(weiboPackage)) {
            // The file check and PNG encode run on an io thread to keep disk work off the main
            // thread; the single TRUE emission then hands control to onNext on the main thread.
            Observable.create((ObservableEmitter<Boolean> emitter) -> {
                File file = new File(sharePicPath);
                if (!file.exists()) {
                    saveDrawableToFile(R.drawable.ic_launcher, sharePicPath);
                }
                emitter.onNext(Boolean.TRUE);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleObserver<Boolean>() {
                @Override
                public void onNext(Boolean value) {
                    // Runs on the main thread after the file step, so the PNG exists here unless
                    // saveDrawableToFile failed.
                    String imageUri = insertImageToGallery(sharePicPath);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");

                    List<ResolveInfo> resInfo = MyApplication.getContext().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    ResolveInfo matchInfo = null;
                    for (ResolveInfo info : resInfo) {
                        ActivityInfo act = info.activityInfo;
                        if (weiboPackage.equals(act.applicationInfo.packageName)) {
                            matchInfo = info;
                            break;
                        }
                    }
                    // When no matching activity is found, the share ends silently with no toast,
                    // and the gallery copy made above remains.
                    if (matchInfo == null)
                        return;

                    intent.setClassName(weiboPackage, matchInfo.activityInfo.name);
                    intent.putExtra(Intent.EXTRA_TEXT, shareText());
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MyApplication.getContext().startActivity(intent);
                }
            });

        } else {
            Toast.makeText(MyApplication.getContext(), "新浪微博没有安装！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 分享给好友（文字）
     */
    public static void shareToWechat() {
        if (isAppInstalled(wechatPackage)) {
            // Sends text only, to a fixed class in wechatPackage; no MIME type or image is set on
            // this intent.
            Intent intent = new Intent();
            ComponentName cop = new ComponentName(wechatPackage,
                    "com.tencent.mm.ui.tools.ShareImgUI");//微信支持的类名
            intent.setComponent(cop);
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText());
            // Carries the same text as EXTRA_TEXT under a second key, with TextUtils.isEmpty
            // turning null into an empty string; shareText is queried again for each use.
            intent.putExtra("Kdescription", TextUtils.isEmpty(shareText()) ? "" : shareText());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getContext().startActivity(intent);
        } else {
            Toast.makeText(MyApplication.getContext(), "微信没有安装", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 分享到微信朋友圈
     */
    public static void shareToMoments() {
        if (isAppInstalled(wechatPackage)) {
            // Uses the same two-thread file step as shareToWeibo, but the target activity is a
            // fixed class name and no runtime lookup is done.
            Observable.create((ObservableEmitter<Boolean> emitter) -> {
                File file = new File(sharePicPath);
                if (!file.exists()) {
                    saveDrawableToFile(R.drawable.ic_launcher, sharePicPath);
                }
                emitter.onNext(Boolean.TRUE);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SimpleObserver<Boolean>() {
                @Override
                public void onNext(Boolean value) {
                    String imageUri = insertImageToGallery(sharePicPath);
                    Intent intent = new Intent();
                    ComponentName cop = new ComponentName(wechatPackage,
                            "com.tencent.mm.ui.tools.ShareToTimeLineUI");//微信支持的类名
                    intent.setComponent(cop);
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The timeline target receives only the image, so the text is placed on the
                    // clipboard and a long toast asks the user to paste it. The clipboard is set
                    // before startActivity so the text is ready when the target opens.
                    ClipboardManager cmb = (ClipboardManager) MyApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", shareText()));
                    Toast.makeText(MyApplication.getContext(), "分享文字以复制到剪切板，请在微信打开后粘贴", Toast.LENGTH_LONG).show();
                    MyApplication.getContext().startActivity(intent);
                }
            });

        } else {
            Toast.makeText(MyApplication.getContext(), "微信没有安装", Toast.LENGTH_SHORT).show();
        }

    }

}
