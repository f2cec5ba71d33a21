/*
 * Shows a screen that requests one runtime permission named in the launching Intent and reports
 * the outcome as a boolean result extra. The title, description and permission arrive as extras,
 * while the layout, views and strings are found by name in the host app's resources. onCreate sets
 * a not-granted result, shows the waiting view and requests at once. A grant replaces the result
 * and finishes; a denial shows the denied view with Cancel and Retry. The static helpers check the
 * permission, launch the screen and show notices as toasts.
 */
package com.velvaro.zcv;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * An activity that allows us to request permissions on Android versions that
 * support the new permission model
 */
public class PermissionsActivity extends Activity implements View.OnClickListener
{
    public static final String	EXTRA_TITLE = "title";
	public static final String	EXTRA_DESCRIPTION = "description";
	public static final String	EXTRA_PERMISSION = "permission";
	public static final String	EXTRA_PERMISSION_GRANTED = "permissiongranted";

	/**
	 * Static, so it is shared by every instance and outlives the activity; it is set after the
	 * first permission result of any outcome.
	 */
	private static boolean		mHasRequested = false;

	private String				mPermission = null;
	private View				mTrying = null;
	private View				mDenied = null;
	private Button				mCancel = null;
	private Button				mRetry  = null;

	/**
	 * Launch the permission activity to request the camera permission.
	 *
	 * @param context the Context object to use for resources
	 */
	public static void launch(Context context)
	{
		String packageName = context.getPackageName();
		Resources res = context.getResources();

		int title = res.getIdentifier("erCameraPermissionRequired", "string", packageName);
		int description = res.getIdentifier("erCameraPermissionDetail", "string", packageName);

		Intent i = new Intent(context, PermissionsActivity.class);
		i.putExtra(EXTRA_TITLE, res.getString(title));
		i.putExtra(EXTRA_DESCRIPTION, res.getString(description));
		i.putExtra(EXTRA_PERMISSION, Manifest.permission.CAMERA);
		// NEW_TASK is required when starting an activity from a non-activity context; excluding
		// from recents keeps the screen out of the task switcher.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		context.startActivity(i);
	}

	public static void permissionDeniedUI(Context context)
	{
		String message = "Camera permission is required to access this augmented reality experience. " +
			"If you'd like to continue, please grant access from your Settings app.";

		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void err(Context context, String uid)
	{
		String message = "Unlicensed - please register this app's identity (" + uid + ") at https://registry.example/uar-licenses/. Disabling in 30 seconds.";
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * have we got the camera permission granted?
	 */
	public static boolean cameraPermissionGranted(Context context)
	{
		return context.checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * have we been denied the camera permission?
	 *
	 * @return true if we've tried to get permission and it's been denied
	 */
	public static boolean cameraPermissionDenied(Context context)
	{
		// Until a request has completed, the permission is not reported as denied, even though
		// checkSelfPermission already says it is not granted.
		if(!mHasRequested)
			return false;

		return context.checkSelfPermission(Manifest.permission.CAMERA)== PackageManager.PERMISSION_DENIED;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent result = new Intent();
        // Default result, so leaving through Cancel or Back reports not granted.
        result.putExtra(EXTRA_PERMISSION_GRANTED, false);
        setResult(Activity.RESULT_OK, result);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        String packageName = getPackageName();
        Resources res = getResources();

        // Looked up by name; an identifier of 0 means the host package has no such layout.
        int layout = res.getIdentifier("erpermissionsactivity", "layout", packageName);

        setContentView(layout);

        {
	        int trying = res.getIdentifier("erPermissionTrying", "id", packageName);
	        mTrying = findViewById(trying);
        }

        {
	        int denied = res.getIdentifier("erPermissionDenied", "id", packageName);
	        mDenied = findViewById(denied);
        }

        {
	        int cancel = res.getIdentifier("erPermissionCancelButton", "id", packageName);
	        mCancel = findViewById(cancel);
	        mCancel.setOnClickListener(this);
        }

        {
	        int retry = res.getIdentifier("erPermissionRetryButton", "id", packageName);
	        mRetry = findViewById(retry);
	        mRetry.setOnClickListener(this);
        }

	    int title = res.getIdentifier("erCameraAccessDeniedText", "id", packageName);
	    TextView titleText = findViewById(title);

	    int detail = res.getIdentifier("erPermissionsDetail", "id", packageName);
	    TextView detailText = findViewById(detail);

	    Intent i = getIntent();

	    if(i==null)
			finish();

	    {
		    String    titleString = i.getStringExtra(EXTRA_TITLE);
			if(titleString!=null)
				titleText.setText(titleString);
	    }

	    {
		    String detailString = i.getStringExtra(EXTRA_DESCRIPTION);
		    if(detailString!=null)
				detailText.setText(detailString);
	    }

	    mPermission = i.getStringExtra(EXTRA_PERMISSION);

        if(mPermission==null)
			finish();

		performRequest();
    }

	private void performRequest()
	{
		mTrying.setVisibility(View.VISIBLE);
		mDenied.setVisibility(View.INVISIBLE);

		// Uses request code 0; onRequestPermissionsResult does not check it.
		requestPermissions(new String[]{mPermission}, 0);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// An empty grantResults, as when the request is interrupted, is treated as a denial.
		if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			Intent result = new Intent();
			result.putExtra(EXTRA_PERMISSION_GRANTED, true);
			setResult(Activity.RESULT_OK, result);

			// finish does not return from this method, so the lines below still run and set
			// mHasRequested.
			finish();
		}

		mTrying.setVisibility(View.GONE);
		mDenied.setVisibility(View.VISIBLE);
		mHasRequested = true;

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onClick(View v)
	{
		// Retry requests again from this screen; Cancel finishes with the not-granted result set
		// in onCreate.
		if(v==mCancel)
		{
			finish();
		}
		else if(v==mRetry)
		{
			performRequest();
		}
	}
}
