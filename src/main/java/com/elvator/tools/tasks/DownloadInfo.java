package com.elvator.tools.tasks;

import android.app.Activity;

/**
 * An APK being downloaded for a task: the file name under Conditions.getDownloadDir, the size, MD5 and
 * package it must have, the activity that starts its installer, and the loop that gets the outcome.
 */
public class DownloadInfo {
	public String mDownloadFileName;
	public long mFileSize;
	public String mFileMD5;
	public String mPkgName;
	public Activity mActivity;
	public int mLoopId;
}
