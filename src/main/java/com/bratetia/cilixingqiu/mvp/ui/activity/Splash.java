/*
 * Full-screen launch screen: initData hides the system bars and the action bar, requests the site
 * fetch, then starts a background thread that waits 4000 ms before opening MainActivity and
 * closing this screen. onDestroy interrupts that thread, which ties the delayed start to this
 * activity's lifetime. onCreate finishes the splash at once when its intent carries
 * FLAG_ACTIVITY_BROUGHT_TO_FRONT, so bringing an existing task forward does not show the cover
 * again.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import butterknife.BindView;

import com.jess.arms.base.BaseActivity;
import com.jess.arms.di.component.AppComponent;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.sitecache.SiteManager;

public class Splash extends BaseActivity {
    @BindView(R.id.iv_cover)
    ImageView ivCover;
    /**
     * Assigned in initData and kept only so onDestroy can interrupt it.
     */
    Thread timer;

    @Override
    public void initData(@Nullable Bundle savedInstanceState) {
        // The two UI visibility flags and the window flag together hide the status and navigation
        // bars.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY is ORed onto the current flags so the two set above are kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            //This work only for android 4.4+
            getWindow().getDecorView().setSystemUiVisibility(
                    getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        if(getSupportActionBar() != null){
            getSupportActionBar().hide();
        }
        // 拉取站点
        SiteManager.getInstance().fetchSites();
        // After 4000 ms on a background thread, MainActivity is started and the splash closes. If
        // the sleep is interrupted (onDestroy), the error is only printed and nothing is opened.
        (timer = new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(4000);
                    // The application context is only used to build the intent; the start itself
                    // is made from this activity.
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting a thread that has already finished has no effect.
        timer.interrupt();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Bitwise test of one flag bit; any other flags on the intent do not matter.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        }
    }

    /**
     * Left empty, so nothing is injected into this activity.
     */
    @Override
    public void setupActivityComponent(@NonNull AppComponent appComponent) {
    }

    @Override
    public int initView(@Nullable Bundle savedInstanceState) {
        return R.layout.activity_splash;
    }


}
