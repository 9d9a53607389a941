/*
 * Checks PackageUtil.hasVersion against a fake package manager that has only the admin package
 * installed, at version code 5. The widget package is absent, and the checks cover the ALL, ONE
 * and NONE modes with single and mixed package lists.
 */
package com.norbetra.android.elixir.util;

import static com.norbetra.android.elixir.util.PackageUtil.EXIST.ALL;
import static com.norbetra.android.elixir.util.PackageUtil.EXIST.NONE;
import static com.norbetra.android.elixir.util.PackageUtil.EXIST.ONE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackageUtilTest {

	@Test
	public void hasVersionByMode() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo admin = new PackageInfo();
		admin.packageName = PackageUtil.PACKAGE_ADMIN;
		admin.versionCode = 5;
		// The widget package is never installed, so it is the missing package in every mixed list
		// below.
		shadowOf(app.getPackageManager()).installPackage(admin);
		String widget = PackageUtil.PACKAGE_WIDGET;

		assertTrue(PackageUtil.hasVersion(app, ALL, 5, PackageUtil.PACKAGE_ADMIN));
		assertFalse(PackageUtil.hasVersion(app, ALL, 5, PackageUtil.PACKAGE_ADMIN, widget));
		assertTrue(PackageUtil.hasVersion(app, ONE, 5, widget, PackageUtil.PACKAGE_ADMIN));
		assertFalse(PackageUtil.hasVersion(app, ONE, 5, widget));
		assertTrue(PackageUtil.hasVersion(app, NONE, 5, widget));
		// NONE is expected to be false here even though no listed package reaches version 6,
		// because the admin package is installed, only at version 5.
		assertFalse(PackageUtil.hasVersion(app, NONE, 6, widget, PackageUtil.PACKAGE_ADMIN));
		assertFalse(PackageUtil.hasVersion(app, ONE, 6, PackageUtil.PACKAGE_ADMIN));
	}
}
