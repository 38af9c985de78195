/*
 * Shows a modal spinner: a dialog with an invisible frame whose only content is a centered
 * ProgressBar in a full-screen immersive window. It cannot be cancelled by back or outside
 * touches, so it closes only when code dismisses it.
 */
package com.renlalor.BackgroundService;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class Loader extends AlertDialog {
    private ProgressBar circularLoader;
    /**
     * Kept from the constructor to build the views in onCreate.
     */
    private Context context;

    public Loader(Context con) {
        super(con);
        context = con;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A transparent background, so the dialog frame is invisible and only the spinner shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        circularLoader = new ProgressBar(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        main.addView(circularLoader, layoutParams);
        // Back presses and outside touches do nothing; only dismiss() closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // The window never takes input focus; ALT_FOCUSABLE_IM reverses that flag's effect on the
        // input method, and KEEP_SCREEN_ON holds the display awake.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars; with IMMERSIVE_STICKY a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(main, mainLayoutParams);
    }

    public void show() {
        Log.i("unity tester", "In application LoaderInterface show loader 3452342314");
        super.show();
        Log.i("unity tester", "In application LoaderInterface show loader 312455656775");
    }
}
