/*
 * Represents an APK file in the file list and fills in its app label, icon, version and install
 * state on a background thread. startLoading starts one thread that runs run. run parses the
 * archive through reflection on the platform's hidden PackageParser, builds a Resources object
 * over the APK to resolve its icon and label, reads its version, and compares it with any
 * installed copy through refreshInstallState. Only after all fields are set does run mark the item
 * loaded and send message 0 to the handler given to startLoading. Until then getItem and describe
 * fall back to the plain file view, and getIcon shows a generic APK icon.
 */
package com.elvator.filemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.elvator.support.ui.CommonListActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ApkListItem extends FileEntry implements Runnable {
	/**
	 * Guards against starting the parse twice; both startLoading and getSpeakString set it.
	 */
	private boolean loadStarted = false;
	private boolean loaded = false;
	private String label;
	private String packageName;
	private Drawable icon;
	private Handler handler;

	private String versionName;
	private int versionCode;
	/**
	 * Starts as UNINSTALLED, and only refreshInstallState changes it, once a package name is
	 * known.
	 */
	private State state = State.UNINSTALLED;

	private final CommonListActivity activity;

	public ApkListItem(CommonListActivity activity, File f) {
		super(f);

		this.activity = activity;

		isDummy = true;
	}

	@Override
	public void startLoading(Handler handler) {
		if (!loadStarted) {
			loadStarted = true;
			this.handler = handler;
			new Thread(this).start();
		}
	}

	@Override
	protected String getDescription() {
		return describe(false);
	}

	@Override
	protected Drawable getIcon() {
		// Shows the generic APK icon until loading has supplied one, and also when the APK
		// declares no icon.
		return icon == null ? activity.getResources().getDrawable(R.drawable.ic_apk) : icon;
	}

	@Override
	protected String getItem() {
		if (loaded && state != null) {
			return label + state.getLabelText(activity) + getItemSuffix();
		} else {
			return super.getItem();
		}
	}

	@Override
	protected String getSpeakString() {
		// When speech is requested before a background load has begun, the parse runs
		// synchronously on the calling thread before the spoken text is built.
		if (!loadStarted) {
			loadStarted = true;
			run();
		}
		return super.getSpeakString();
	}


	/**
	 * Pairs a status word, appended after the label in getItem, with the text of the matching
	 * install action, for example UNINSTALLED with the install string.
	 */
	enum State {
		UNINSTALLED(R.string.not_installed, R.string.install), UPGRADE(
				R.string.upgradeable, R.string.upgrade), DOWNGRADE(
				R.string.previous_version, R.string.replace), INSTALLED(
				R.string.installed, R.string.run);

		private final int labelRes, actionRes;

		State(int labelRes, int actionRes) {
			this.labelRes = labelRes;
			this.actionRes = actionRes;
		}

		public String getActionText(Context c) {
			return c.getString(actionRes);
		}

		public String getLabelText(Context c) {
			return c.getString(labelRes);
		}
	}

	/**
	 * Compares the installed package's versionCode with the archive's. Installed 5 and archive 7
	 * gives UPGRADE, installed 7 and archive 5 gives DOWNGRADE, equal codes give INSTALLED, and a
	 * package that is not found gives UNINSTALLED. Does nothing before run has set packageName.
	 */
	public void refreshInstallState() {
		if (packageName == null)
			return;
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(
					packageName, 0);
			if (info.versionCode > versionCode) {
				state = State.DOWNGRADE;
			} else if (info.versionCode < versionCode) {
				state = State.UPGRADE;
			} else {
				state = State.INSTALLED;
			}

		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			state = State.UNINSTALLED;
		}
	}

	public String getInstallActionText() {
		return state.getActionText(activity);
	}

	@Override
	public void run() {
		super.run();
		try {
			// PackageParser is a hidden platform class, so its constructor and parsePackage are
			// both looked up by reflection, trying first the form whose constructor takes the
			// archive path.
			Class<?> packageParserClass = Class
					.forName("android.content.pm.PackageParser");
			Class<?>[] types = new Class[] { String.class };
			Constructor<?> packageParserConstructor = null;
			try {
				packageParserConstructor = packageParserClass
						.getConstructor(types);
			} catch (NoSuchMethodException e) {
			}
			Method pm_parsePackageMethod = null;
			Object packageParser = null;
			Object[] pm_parsePackageMethodArgs = null;
			if (packageParserConstructor != null)
				try {
					packageParser = packageParserConstructor
							.newInstance(new Object[] { getFile().getPath() });
					DisplayMetrics metrics = new DisplayMetrics();
					metrics.setToDefaults();
					pm_parsePackageMethodArgs = new Object[] { getFile(),
							getFile().getPath(), metrics, 0 };
					pm_parsePackageMethod = packageParserClass
							.getDeclaredMethod("parsePackage", File.class,
									String.class, DisplayMetrics.class, int.class);
				} catch (NoSuchMethodException e) {
				}
			// Without the path constructor, the no-argument parser with parsePackage(File, int) is
			// used instead.
			if (packageParserConstructor == null) {
				packageParser = packageParserClass.getConstructor()
						.newInstance();
				pm_parsePackageMethodArgs = new Object[] { getFile(), 0 };
				pm_parsePackageMethod = packageParserClass.getDeclaredMethod(
						"parsePackage", File.class, int.class);
			}

			Object packageObj = pm_parsePackageMethod.invoke(packageParser,
					pm_parsePackageMethodArgs);
			if (null == packageObj)
				return;
			final Field appInfoFld = packageObj.getClass().getDeclaredField(
					"applicationInfo");
			if (null == appInfoFld.get(packageObj))
				return;
			ApplicationInfo info = (ApplicationInfo) appInfoFld.get(packageObj);
			// A new AssetManager pointed at the APK path lets the icon and label resource IDs from
			// its ApplicationInfo resolve against the archive rather than this app; screen metrics
			// and configuration are taken from the activity.
			Class<?> assetMagCls = Class
					.forName("android.content.res.AssetManager");
			Object assetMag = assetMagCls.newInstance();
			Method assetMag_addAssetPathMtd = assetMagCls.getDeclaredMethod(
					"addAssetPath", String.class);
			assetMag_addAssetPathMtd.invoke(assetMag, getFile().getPath());
			Resources res = activity.getResources();
			Resources resource = Resources.class.getConstructor(
					assetMag.getClass(), res.getDisplayMetrics().getClass(),
					res.getConfiguration().getClass())
					.newInstance(assetMag, res.getDisplayMetrics(),
							res.getConfiguration());

			PackageManager pm = activity.getPackageManager();

			if (info == null)
				return;
			Drawable iconDrawable = null;
			if (!(info.icon == 0)) {
				iconDrawable = resource.getDrawable(info.icon);
			}
			String lbl;
			// A label resource is read from the APK's own resources; otherwise loadLabel is used,
			// and an empty result falls back to the file name.
			if (info.labelRes != 0) {
				lbl = resource.getText(info.labelRes).toString();
			} else {
				lbl = info.loadLabel(pm).toString();
				if (TextUtils.isEmpty(lbl))
					lbl = getFileName();
			}
			String pkg = info.packageName;
			String verName = null;
			int verCode = 0;
			// Version data comes from a separate archive query; if it returns null, the version
			// name stays null and the code stays 0.
			PackageInfo packageInfo = pm.getPackageArchiveInfo(
					getFile().getPath(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				verName = packageInfo.versionName;
				verCode = packageInfo.versionCode;
			}

			// Results are copied into the fields only after every lookup has succeeded, and loaded
			// is set after the install state is refreshed; any exception leaves the item unloaded
			// and only prints the stack trace.
			icon = iconDrawable;
			label = lbl;
			packageName = pkg;
			versionName = verName;
			versionCode = verCode;
			refreshInstallState();
			loaded = true;
			handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected String describe(boolean ts) {
		// The ts flag is only passed on to the date formatter.
		if (loaded && state != null) {
			// version name, size, modification time
			String desc = activity.getString(R.string.version) + versionName;
			desc += ("," + sizeText);
			desc += ("," + FileStorage.formatDate(getFile().lastModified(), ts));
			return desc;
		} else {
			return super.describe(ts);
		}
	}
}
