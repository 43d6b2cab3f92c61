package com.pelrorel.p.models;

import android.os.Environment;

public class PConstants {

	/** 推送文件的下载目录 */
	public static String filePath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/pelrorel/download";
}
