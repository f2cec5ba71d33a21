/*
 * Exercises PermissionsActivity by launching it from the intent that launch() sends and answering
 * its camera request the way the system would. A grant finishes the screen with
 * EXTRA_PERMISSION_GRANTED set to true. A denial keeps it open on the denied view, where retry
 * asks again, and cancel finishes it not granted. The static helpers for permission state and for
 * toast notices are checked too.
 */
package com.velvaro.zcv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest
{
	private final Application	mApp = RuntimeEnvironment.getApplication();

	/** Starts the screen from the intent that launch() sent, as the system does. */
	private PermissionsActivity launchScreen()
	{
		PermissionsActivity.launch(mApp);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		// setup() takes the activity through create, start and resume, during which it sends the
		// permission request that answer() later picks up.
		return Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
	}

	/** Answers the screen's pending permission request as the system does. */
	static void answer(Activity activity, int result)
	{
		// Robolectric records the permission request as an activity started for result; the
		// assertion checks that CAMERA alone is asked for.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		// The grant is stored in the shadow application before the result is delivered, so
		// cameraPermissionGranted already sees it.
		if(result==PackageManager.PERMISSION_GRANTED)
			shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// The result carries the names and results extras that a system reply has, and it goes to
		// the activity as the answer to its request.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	private View view(Activity activity, String name)
	{
		// Looks a view up by its resource name.
		return activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
	}

	private static boolean granted(Activity activity)
	{
		// Reads the grant flag from the result the screen set, defaulting to false when the flag
		// is absent.
		return shadowOf(activity).getResultIntent().getBooleanExtra(PermissionsActivity.EXTRA_PERMISSION_GRANTED, false);
	}

	@Test
	public void launchShowsTheStringsAndAGrantEndsGranted()
	{
		PermissionsActivity activity = launchScreen();

		assertEquals("Camera access needed", ((TextView)view(activity, "erCameraAccessDeniedText")).getText().toString());
		assertTrue(((TextView)view(activity, "erPermissionsDetail")).getText().toString().startsWith("This augmented reality view"));
		assertEquals(View.VISIBLE, view(activity, "erPermissionTrying").getVisibility());
		assertFalse(PermissionsActivity.cameraPermissionGranted(mApp));

		answer(activity, PackageManager.PERMISSION_GRANTED);

		assertTrue(activity.isFinishing());
		assertTrue(granted(activity));
		assertTrue(PermissionsActivity.cameraPermissionGranted(mApp));
	}

	@Test
	public void denialShowsDeniedViewAndRetryAsksAgain()
	{
		// mHasRequested is static, so it is set back to false before launching, and this test
		// starts from no earlier request.
		ReflectionHelpers.setStaticField(PermissionsActivity.class, "mHasRequested", false);
		PermissionsActivity activity = launchScreen();
		assertFalse(PermissionsActivity.cameraPermissionDenied(mApp));

		answer(activity, PackageManager.PERMISSION_DENIED);

		assertEquals(View.VISIBLE, view(activity, "erPermissionDenied").getVisibility());
		assertEquals(View.GONE, view(activity, "erPermissionTrying").getVisibility());
		assertFalse(activity.isFinishing());
		assertTrue(PermissionsActivity.cameraPermissionDenied(mApp));

		// Retry shows the trying view again and issues a fresh request, which answer() then
		// grants.
		view(activity, "erPermissionRetryButton").performClick();
		assertEquals(View.VISIBLE, view(activity, "erPermissionTrying").getVisibility());
		answer(activity, PackageManager.PERMISSION_GRANTED);

		assertTrue(granted(activity));
		assertFalse(PermissionsActivity.cameraPermissionDenied(mApp));
	}

	@Test
	public void cancelEndsNotGranted()
	{
		PermissionsActivity activity = launchScreen();

		view(activity, "erPermissionCancelButton").performClick();

		assertTrue(activity.isFinishing());
		// Cancel still finishes with RESULT_OK; only the grant flag, false here, tells it apart
		// from a grant.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertFalse(granted(activity));
	}

	@Test
	public void noticesShowTheirToasts()
	{
		PermissionsActivity.permissionDeniedUI(mApp);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Camera permission is required"));

		PermissionsActivity.err(mApp, "com.example.viewer");
		// Both checks read the same latest toast, the one err showed for the given package name.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unlicensed"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("(com.example.viewer)"));
	}
}
