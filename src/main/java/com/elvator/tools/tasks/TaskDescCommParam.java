/*
 * Builds a device fingerprint for task descriptions. newInstance reads the version codes of the
 * package installer, the settings app and a system-manager app chosen by manufacturer, normalizes
 * the manufacturer name, and passes everything to the constructor, whose fields are all final.
 * Getters expose the values, and toString joins them into one underscore-separated key.
 */
package com.elvator.tools.tasks;

import android.content.Context;
import android.os.Build;

import com.elvator.common.Util2;

public class TaskDescCommParam {

	private final String mManufacture;
	
	private final String mProduct;
	
	private final int mInstallerVersion;
	
	private final int mSettingsVersion;
	
	private final int mSystemManagerVersion; 
	
	public TaskDescCommParam(String manufacture, String product, 
			int installerVersion, int settingsVersion, int systemManagerVersion) {
		mManufacture = manufacture;
		mProduct = product;
		mInstallerVersion = installerVersion;
		mSettingsVersion = settingsVersion;
		mSystemManagerVersion = systemManagerVersion;
	}
	
	/**
	 * Every device reads the settings version and the product the same way; only the installer
	 * fallback, the system-manager package and the manufacturer normalization depend on the branch
	 * taken.
	 */
	public static TaskDescCommParam newInstance(Context context) {
		int installerVersion = Util2.getVersionCode(context, "com.android.packageinstaller");
		int settingsVersion = Util2.getVersionCode(context, "com.android.settings");
		String manufacturer = Build.MANUFACTURER;
		int systemManagerVersion = 0;
		
		// An installer version of 0 counts as not found, so the lookup retries a second package
		// name; both matched names are then reported under one manufacturer value.
		if ("HUAWEI".equals(Build.MANUFACTURER) || "Tianyi".equals(Build.MANUFACTURER)) {//天翼按华为处理
			if (installerVersion == 0) {
				installerVersion = Util2.getVersionCode(context, "com.google.android.packageinstaller");
			}
			systemManagerVersion = Util2.getVersionCode(context, "com.huawei.systemmanager");
			manufacturer = "HUAWEI";
		}else if ("HONOR".equals(Build.MANUFACTURER)) {
			systemManagerVersion = Util2.getVersionCode(context, "com.hihonor.systemmanager");
		} else if ("Xiaomi".equals(Build.MANUFACTURER)){
			//依次尝试其他安装器包名
			if (installerVersion == 0) {
				installerVersion = Util2.getVersionCode(context, "com.google.android.packageinstaller");
			}
			if(installerVersion == 0){
				installerVersion = Util2.getVersionCode(context, "com.miui.packageinstaller");
			}
			systemManagerVersion = Util2.getVersionCode(context, "com.miui.securitycenter");
		} else if ("OPPO".equals(Build.MANUFACTURER)){
			systemManagerVersion = Util2.getVersionCode(context, "com.coloros.securitypermission");
		} else {
			systemManagerVersion = Util2.getVersionCode(context, "com.huawei.systemmanager");
			if (systemManagerVersion > 0) {
				manufacturer = "HUAWEI";
			}
		}

		return new TaskDescCommParam(manufacturer, Build.PRODUCT, 
				installerVersion, settingsVersion, systemManagerVersion);
	}
	
	public int getInstallerVersion() {
		return mInstallerVersion;
	}

	public String getManufacture() {
		return mManufacture;
	}

	public String getProduct() {
		return mProduct;
	}

	public int getSettingsVersion() {
		return mSettingsVersion;
	}

	public int getSystemManagerVersion() {
		return mSystemManagerVersion;
	}
	
	/**
	 * Manufacturer M, product p and versions 3, 4 and 0 give "M_p_3_4_0".
	 */
	@Override
	public String toString() {
		return mManufacture + "_" + mProduct + 
				"_" + mInstallerVersion + "_" + mSettingsVersion + "_" + mSystemManagerVersion;
	}
}
