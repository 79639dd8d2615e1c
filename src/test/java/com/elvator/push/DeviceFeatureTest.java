/*
 * Checks, under Robolectric, that DeviceFeature reports several values as JSON fields: the
 * shadowed brand and model, the platform API level, the version code of the installed
 * com.elvator.phoneapp.kc package, and the last passive location. Every fake is prepared on the
 * application's shadows before init is called with that application. The output of toJSON is then
 * parsed back with fastjson, so each field is compared by its key.
 */
package com.elvator.push;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceFeatureTest {

	@Test
	public void descriptionHoldsTheDeviceItsPlaceAndTheSpeechAppVersion() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowBuild.setBrand("Acme");
		ShadowBuild.setModel("K1");
		PackageInfo speechApp = new PackageInfo();
		speechApp.packageName = "com.elvator.phoneapp.kc";
		speechApp.versionCode = 250;
		Shadows.shadowOf(app.getPackageManager()).installPackage(speechApp);
		// Coarse location is granted before the location at 37.5, 127.0 is set as the last known
		// one for the passive provider, which is the provider name the Location itself carries.
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		Location fix = new Location("passive");
		fix.setLatitude(37.5);
		fix.setLongitude(127.0);
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("passive", fix);

		// init runs only after every shadow above is in place, so the JSON is expected to carry
		// exactly those values: brand Acme, model K1, code 250.
		DeviceFeature.getInstance().init(app);
		JSONObject json = JSON.parseObject(DeviceFeature.getInstance().toJSON());

		assertEquals("Acme", json.getString("brand"));
		assertEquals("K1", json.getString("model"));
		assertEquals(Build.VERSION.SDK_INT, json.getIntValue("api"));
		assertEquals(250, json.getIntValue("elvatorCode"));
		assertEquals(37.5, json.getDoubleValue("latitude"), 0);
		assertEquals(127.0, json.getDoubleValue("longitude"), 0);
	}
}
