/*
 * Runs Android runtime-permission requests for a Unity game from a view-less fragment and reports
 * each outcome to Unity through UnitySendMessage as a "permission:true" or "permission:false"
 * string. setPermissionManager must be called first with the hosting Activity. It stores that
 * context in a static field and reuses the fragment tagged "PermissionManager" or adds a new one;
 * later calls cast that context to Activity. askForPermission either shows an explanation dialog
 * or asks the system directly, and the answer arrives in onRequestPermissionsResult, keyed by
 * request code. For write storage, a denial the system will no longer explain is remembered in
 * private SharedPreferences, which shouldShowRequestPermissionRationale reads back.
 */
package com.alnolia.framework;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * Extends the framework Fragment so that permissions requested through its own requestPermissions
 * are answered in its onRequestPermissionsResult.
 */
public class PermissionManager extends Fragment
{


    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to tell which permission an answer belongs to, so they must stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 3;
    /**
     * SharedPreferences file and key holding the write-storage never-ask flag, which reads as
     * false while the key is absent.
     */
    static final String PREFS_PRIVATE = "PERMISSION_HANDLER";
    private static final String Never_Ask_Key = "Never_Ask_Write_permission";
    /**
     * Hosting context shared by the static and instance methods; it is cast to Activity for
     * fragment transactions and rationale checks, so a non-Activity context fails with
     * ClassCastException.
     */
    private static Context m_context;
    /**
     * Fragment found or added by setPermissionManager; destroyFragment sets it back to null, so
     * the next setup looks it up again.
     */
    public static PermissionManager instance;

    public static void setPermissionManager(Context context)
    {
        m_context = context;
        // Looking up the tag that startFragment uses lets a fragment the activity's manager
        // already holds be reused instead of adding a second one.
        instance =  (PermissionManager)((Activity)context).getFragmentManager().findFragmentByTag("PermissionManager");
        if(instance == null)
        {
            instance = startFragment(context);
            Log.e("Alex","start fragment");
        }
        else
        {
            Log.e("Alex","get fragment");
        }
    }

    /**
     * Posts the dialog to the UI thread, so callers need not be on it; both buttons go to one
     * listener, which tells them apart by its which argument.
     */
    private static void showMessageOKCancel(final Context context, final String message, final DialogInterface.OnClickListener okListener) {

        ((Activity) context).runOnUiThread(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                AlertDialog.Builder builder = null;
                // The Material light alert theme exists only from Lollipop (API 21); older devices
                // get the default dialog theme.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
                }
                else
                {
                    builder = new AlertDialog.Builder(context);
                }
                // Because the dialog can't be cancelled, it closes only through OK or Cancel, so
                // the listener always runs and either starts a request or reports false.
                builder.setCancelable(false);
                builder.setMessage(message);
                builder.setPositiveButton("OK", okListener);
                builder.setNegativeButton("Cancel", okListener);
                builder.create();
                builder.show();
            }
        });
    }
 
    public static void destroyFragment()
    {
        // Does nothing when no fragment is held; otherwise removal goes through m_context, so
        // setPermissionManager must have run.
        if(instance != null)
        {
            ((Activity)m_context).getFragmentManager().beginTransaction().remove(instance).commit();
            instance = null;
        }
    }

    /**
     * Adds the fragment with no container or view, under the tag that setPermissionManager
     * searches for; commit() only schedules the transaction.
     */
    private static PermissionManager startFragment(Context context)
    {
        m_context = context;
        PermissionManager pm = new PermissionManager();

        ((Activity)m_context).getFragmentManager().beginTransaction().add(pm, "PermissionManager").commit();

        return pm;
    }
    /**
     * NewApi is suppressed because the framework Fragment has requestPermissions only from API 23.
     * Only GET_ACCOUNTS and WRITE_EXTERNAL_STORAGE match a case; for any other string nothing is
     * requested and nothing is sent to Unity. The null-instance check only logs and doesn't stop
     * the request.
     */
    @SuppressLint("NewApi")
    public void askForPermission(Context context, String permission)
    {
        if(instance == null)
        {
            Log.e("Alex","fragment is null returning");
        }

        Log.e("Alex","asking for permission");

        switch (permission)
        {
            case Manifest.permission.GET_ACCOUNTS:
            {
                Log.e("Alex","asking for permission " + Manifest.permission.GET_ACCOUNTS);
                // The platform answers true after an earlier denial without never-ask, so the user
                // first sees why the permission is needed.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                {
                    showMessageOKCancel(context, "You need to allow access to Contacts to be able to login", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(which == DialogInterface.BUTTON_POSITIVE)
                            {
                                // Requesting through this fragment routes the system answer to
                                // onRequestPermissionsResult with code 1.
                                requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                            }
                            else
                            {
                                // Cancel skips the system dialog and reports at once, for example
                                // "android.permission.GET_ACCOUNTS:false" to GameController.
                                UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.GET_ACCOUNTS + ":" + false );
                            }
                        }            
                    });         
                }
                else
                {
                    // With no rationale due, the system dialog is shown directly; if the user
                    // chose never-ask earlier, the system answers denied without showing it.
                    requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);
                }
                break;
            } 
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
            {
                Log.e("Alex","asking for permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Same flow as GET_ACCOUNTS, with request code 2 and its own message.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                {
                    Log.e("Alex","asking for permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " 1");
                    showMessageOKCancel(context, "This permission is needed for game operation and account access", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if(which == DialogInterface.BUTTON_POSITIVE)
                            {
                                Log.e("Alex","asking for permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " 3");
                                requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                            }
                            else
                            {
                                Log.e("Alex","asking for permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " 4");
                                UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + false );
                            }
                        }
                    });
                }
                else
                {
                    Log.e("Alex","asking for permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE + " 2");
                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
                break;
            }
        }
    }
    public boolean isPermissionGranted(Context context, String permission)
    {
        // Checks only the current grant state and never prompts the user.
        return  ContextCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Override is suppressed because the framework Fragment declares this callback only from API
     * 23. Each request asks for one permission, so grantResults[0] decides the outcome; an empty
     * array, as when the request is interrupted, counts as not granted and Unity receives false.
     */
    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        Log.e("Alex","onRequestPermissionsResult");

        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_GET_ACCOUNTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Alex","Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.GET_ACCOUNTS + ":" + true);
                }
                else
                {
                    Log.e("Alex","Not Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.GET_ACCOUNTS + ":" + false);
                }
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            {
                // Runs before the outcome is sent, so the flag is stored first. A denial the
                // platform no longer wants explained means never-ask was chosen: denied with
                // rationale false sets the flag, denied with rationale true leaves it. Only true
                // is ever written here.
                for(int pos = 0; pos < permissions.length; pos++)
                {
                    String p = permissions[pos];
                    if(grantResults[pos] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale((Activity)m_context, p))
                    {
                        setNeverAskForWritePermission(true);
                    }
                }
                
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Alex","Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + true);
                }
                else
                {
                    Log.e("Alex","Not Granted");
                    UnityPlayer.UnitySendMessage("GameController", "OnGetPermissionResult", Manifest.permission.WRITE_EXTERNAL_STORAGE + ":" + false);
                }
                break;
            }
            // Code 3 results go to a different Unity object than the other two cases, under the
            // same method name.
            case MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.e("Alex","Granted");
                    UnityPlayer.UnitySendMessage("AlnoliaStaticsObject", "OnGetPermissionResult", Manifest.permission.ACCESS_COARSE_LOCATION + ":" + true);
                }
                else
                {
                    Log.e("Alex","Not Granted");
                    UnityPlayer.UnitySendMessage("AlnoliaStaticsObject", "OnGetPermissionResult", Manifest.permission.ACCESS_COARSE_LOCATION + ":" + false);
                }
                break;
            }
        }
    }    
    /**
     * For WRITE_EXTERNAL_STORAGE, returns true when the stored never-ask flag is set or the
     * platform wants a rationale; after never-ask the platform says false, but the flag makes this
     * true. It returns false for other permissions and when no fragment is held.
     */
    public boolean shouldShowRequestPermissionRationale(Context context, String permission)
    {
        if(instance == null)
        {
            Log.e("Alex","fragment is null returning");
        }
        else
        {
            Log.e("Alex","asking for permission");
            switch (permission)
            {
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                {
                    if(isNeverAskSetForWritePermission())
                        return true;
                    Log.e("Alex","asking for permission " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission))
                    {
                        Log.e("Alex","OnGetShowPermissionRationale : true");
                        return true;
                    }
                    else
                    {
                        Log.e("Alex", "OnGetShowPermissionRationale : false");
                    }
                    break;
                }
            }
        }
        return  false;
    }
    /**
     * commit() writes synchronously, so the flag is persisted before the result message goes to
     * Unity.
     */
    private void setNeverAskForWritePermission(boolean status)
    {
        SharedPreferences prefs = m_context.getSharedPreferences(
                PREFS_PRIVATE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(Never_Ask_Key, status);
        edit.commit();
    }
    /**
     * Reads the same file and key; false until a never-ask denial has been recorded.
     */
    private boolean isNeverAskSetForWritePermission()
    {
        SharedPreferences prefs = m_context.getSharedPreferences(
                PREFS_PRIVATE, Context.MODE_PRIVATE);
        return prefs.getBoolean(Never_Ask_Key, false);
    }
}
