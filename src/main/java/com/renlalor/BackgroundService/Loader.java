package com.renlalor.BackgroundService;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Dialog that cannot be cancelled by the user, whose only content is a ProgressBar.
 */
public class Loader extends AlertDialog {
    private ProgressBar circularLoader;
    private Context context;

    public Loader(Context con) {
        super(con);
        context = con;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Colour 0 has zero alpha, so the dialog frame is invisible and only the spinner shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        LinearLayout main = new LinearLayout(context);
        main.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(-1, -1);
        circularLoader = new ProgressBar(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
        layoutParams.gravity = 17;
        main.addView(circularLoader, layoutParams);
        // Back key and outside taps cannot close it, so only dismiss() from code does.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        getWindow().setFlags(8, 8);
        getWindow().addFlags(131200);
        getWindow().addFlags(1024);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        setContentView(main, mainLayoutParams);
    }

    public void show() {
        Log.i("unity tester", "In application LoaderInterface show loader 3452342314");
        super.show();
        Log.i("unity tester", "In application LoaderInterface show loader 312455656775");
    }
}
