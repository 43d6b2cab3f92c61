package com.mellario.pay;

/** 支付插件的版本 */
public class PluginInfo {

	private static final String PLUGIN_VERSION = "1.0";

	public static String getPluginVersion() {
		return PLUGIN_VERSION;
	}
}
