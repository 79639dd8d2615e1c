/*
 * Checks the text that TaskDescCommParam.newInstance builds: the manufacturer, Build.PRODUCT and
 * three package version codes joined by underscores. Its inputs are packages installed into
 * Robolectric's package manager and a manufacturer set through ShadowBuild.
 */
package com.elvator.tools.tasks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class TaskDescCommParamTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Registers a package that carries only its name and version code.
	 */
	private void install(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		Shadows.shadowOf(context.getPackageManager()).installPackage(info);
	}

	@Test
	public void newInstanceNamesTheDeviceAndItsInstallerSettingsAndManagerVersions() {
		install("com.android.settings", 12);
		install("com.miui.packageinstaller", 31);
		install("com.miui.securitycenter", 500);
		install("com.huawei.systemmanager", 9);

		ShadowBuild.setManufacturer("Xiaomi");
		// With manufacturer Xiaomi, the three numbers come from com.miui.packageinstaller (31),
		// com.android.settings (12) and com.miui.securitycenter (500), in that order.
		assertEquals("Xiaomi_" + Build.PRODUCT + "_31_12_500", TaskDescCommParam.newInstance(context).toString());

		// Tianyi phones are reported as HUAWEI, and so is any phone with Huawei's system manager
		ShadowBuild.setManufacturer("Tianyi");
		// Under HUAWEI the first version slot drops to 0, settings still gives 12, and the last
		// slot takes 9 from com.huawei.systemmanager.
		assertEquals("HUAWEI_" + Build.PRODUCT + "_0_12_9", TaskDescCommParam.newInstance(context).toString());
		ShadowBuild.setManufacturer("Acme");
		assertEquals("HUAWEI", TaskDescCommParam.newInstance(context).getManufacture());
	}
}
