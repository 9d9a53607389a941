/*
 * Checks whether other installed packages meet a minimum version code, using the package name
 * constants declared here. hasVersion asks the PackageManager for each name in turn. An EXIST mode
 * decides how missing packages count, while an installed package below the version always fails
 * the check.
 */
package com.norbetra.android.elixir.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {

	public static String PACKAGE_ELIXIR = "com.norbetra.android.elixir";
	public static String PACKAGE_ADMIN = "com.norbetra.android.elixir.admin";
	public static String PACKAGE_PERSONAL = "com.norbetra.android.elixir.personal";
	public static String PACKAGE_WIDGET = "com.norbetra.android.elixir.widget";

	public static enum EXIST {
		ALL, ONE, NONE
	};

	/**
	 * ALL fails on the first missing package, ONE needs at least one installed, and NONE ignores
	 * missing ones. For example, NONE with no package installed returns true.
	 */
	public static boolean hasVersion(Context context, EXIST exist, int version, String... packages) {
		PackageManager pm = context.getPackageManager();
		boolean existOne = false;
		for (String pkg : packages) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = pm.getPackageInfo(pkg, 0);
			} catch (PackageManager.NameNotFoundException nnfe) {
			}
			if (packageInfo == null) {
				if (exist == EXIST.ALL)
					return false;
			} else {
				existOne = true;
				if (packageInfo.versionCode < version)
					return false;
			}
		}
		return exist != EXIST.ONE || existOne;
	}

}
