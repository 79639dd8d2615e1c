package com.elvator.common;

import android.annotation.SuppressLint;
import android.app.Service;
import app.crash.AppInitializer;

/**
 * 公共Service基类，创建时进行初始化
 */
@SuppressLint("NewApi")
public abstract class CommonService extends Service
{
	/**
	 * Every subclass gets app initialization before the rest of its own onCreate runs.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.init(this);
	}
}
