/*
 * Gathers device identifiers, build details, a root check, the version code of one installed
 * package and the last cached location into one shared instance. init fills the fields once; later
 * calls return at once, so values such as location are not refreshed. toJSON serializes the
 * instance with fastjson through its getters, so each getter adds a field to the output.
 */
package com.elvator.push;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import ime.storage.info.ImeInfoProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.Util2;
import com.xcheng.permission.PermissionManager;

import java.io.File;

public class DeviceFeature {
	/**
	 * Created eagerly; getInstance returns this same object, so its init state is shared by every
	 * caller.
	 */
	private static DeviceFeature instance = new DeviceFeature();
	private String imei; // 手机码
	private String mac; // mac地址
	private String vendor; // 手机厂商
	private String brand; // 手机品牌
	private String model; // 手机型号
	private double longitude; // GPS经度
	private double latitude; // GPS纬度
	private int elvatorCode; // 指定应用的版本号
	private boolean root; // 是否ROOT
	private int versionCode; // 系统版本号
	private int api; // 系统Api 等级
	public static String getIMEI(Context context) {
		return ImeInfoProvider.getImei(context);
	}
	
	public static String getMAC(Context context) {
		 // A missing Wi-Fi service or missing connection info yields the fixed string below
		 // instead of a MAC address.
		 WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		 WifiInfo info = (wm == null) ? null : wm.getConnectionInfo();
		 return (info != null) ? info.getMacAddress() : "ffffffffffff";
	}
	
	public static DeviceFeature getInstance() {
		return instance;
	}
	
	/**
	 * Set only at the end of init, so later calls return at once.
	 */
	private boolean inited = false;

	public int getApi() {
		return api;
	}

	public String getBrand() {
		return brand;
	}

	public int getElvatorCode() {
		return elvatorCode;
	}

	public String getImei() {
		return imei;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMac() {
		return mac;
	}

	public String getModel() {
		return model;
	}

	public String getVendor() {
		return vendor;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void init(Context context) {
		if(inited) {
			return;
		}
		imei = getIMEI(context);
		mac = getMAC(context);
		vendor = Build.MANUFACTURER;
		brand = Build.BRAND;
		model = Build.MODEL;
		root = isRooted();
		api = Build.VERSION.SDK_INT;
		// Stores the version code that Util2 reports for that package name.
		elvatorCode = Util2.getVersionCode(context, "com.elvator.phoneapp.kc");
		// Location is read last, and any exception is swallowed, leaving 0.0 for both coordinates
		// while inited is still set.
		try {
			longitude = getGPSLongitude(context);
			latitude = getGPSLatitude(context);
		}catch (Exception e) {
			
		}
		inited = true;
	}
	
	public boolean isRoot() {
		return root;
	}

	public String toJSON() {
		// PrettyFormat adds line breaks and indentation to the JSON text.
		return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
	
	// 用于判断手机是否拥有ROOT权限
	public boolean isRooted() {

		// Root is reported if a su binary exists at any of these fixed paths; the first hit
		// returns true.
		String[] paths = { "/sbin/su", "/system/bin/su", "/system/xbin/su",
				"/data/local/xbin/su", "/data/local/bin/su",
				"/system/sd/xbin/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public static double getGPSLatitude(Context context) {
		double latitude = 0.0;
		try {
			// Without coarse location permission, with no cached passive fix, or on any exception,
			// the result stays 0.0.
			if (PermissionManager.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				// The passive provider returns a fix cached from other requests without starting a
				// new one.
				Location l = locationManager.getLastKnownLocation("passive");
				if (l != null) {
					latitude = l.getLatitude();
				}
			}
		} catch (Exception e) {
		}
		return latitude;
	}

	public static double getGPSLongitude(Context context) {
		double longitude = 0.0;
		try {
			// Same lookup as getGPSLatitude, reading the longitude of the cached fix instead.
			if (PermissionManager.hasPermission(context, "android.permission.ACCESS_COARSE_LOCATION")) {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Location l = locationManager.getLastKnownLocation("passive");
				if (l != null) {
					longitude = l.getLongitude();
				}
			}
		} catch (Exception e) {
		}
		return longitude;
	}

}
