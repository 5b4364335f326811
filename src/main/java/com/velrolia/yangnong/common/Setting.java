/*
 * Builds paths under an /AIC/ folder in external storage. The constructor creates that folder and
 * its BaseSetting/ subfolder, and each path request creates the folder it returns if it is
 * missing.
 */
package com.velrolia.yangnong.common;

import android.os.Environment;

import java.io.File;

public class Setting {
	private String mDataDirector = null; // 文件存放路径。

	public static final String RootPath = "/AIC/";
	public static final String BaseSettingPrams = "BaseSetting/";
	public static final String CalibrationRecordFileName = "AICCalibrationRecord.txt";

	public Setting() {
		mDataDirector = Environment.getExternalStorageDirectory() + RootPath; // 获取外目录
		File file = new File(mDataDirector);
		// mkdirs also creates any missing parent folders.
		if (file.exists() == false)
			file.mkdirs();
		File configFile = new File(mDataDirector + BaseSettingPrams);
		if (configFile.exists() == false)
			configFile.mkdirs();
	}

	/**
	 * 获取对应类型的目录，不存在时创建。
	 *
	 * @param type
	 *            为6时返回BaseSetting子目录，其他返回根目录。
	 * @return 返回目录路径。
	 */
	public String getData_Media_Director(int type) {
		String dataDir = mDataDirector;
		switch (type) {
		// Type 6 gives "<storage>/AIC/BaseSetting/"; any other type, including 0 or negatives,
		// gives "<storage>/AIC/".
		case 6:
			dataDir = dataDir + BaseSettingPrams;
			break;
		default:
			break;
		}

		File file = new File(dataDir);
		if (file.exists() == false)
			file.mkdirs();
		return dataDir;
	}

	/**
	 * 获取系统根目录路径。
	 *
	 * @return 返回系统根目录路径。
	 */
	public String getData_Root_Director() {
		return mDataDirector;
	}

	/***
	 * 获取系统生成的校准记录文件路径。
	 */
	public String get_CalibrationRecordFile() {
		// Unlike the other paths, this file sits directly in the external storage root rather than
		// under /AIC/, and no folder is created for it.
		return Environment.getExternalStorageDirectory() + "/"
				+ CalibrationRecordFileName;
	}
}
