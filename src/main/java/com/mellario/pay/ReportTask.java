/*
 * Runnable that builds an error-report URL and hands it to PayReporter.report. The URL holds the
 * given base URL, error code and message, and package name. It also adds device details: trimmed
 * brand and model, SDK level, IMSI and IMEI. Last come the plugin version and a fixed SDK version
 * number. All the work happens in run, on whichever thread executes it; the constructor only
 * stores its arguments.
 */
package com.mellario.pay;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class ReportTask implements Runnable {
    private final Context context;
    private final String url;
    private final int errCode;
    private final String errMsg;
    private final String packageName;

    public ReportTask(Context context, String url, int errCode, String errMsg, String packageName) {
        this.context = context;
        this.url = url;
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        // Brand and model are capped at 20 characters, so a 25-character brand keeps only its
        // first 20.
        String brand = Build.BRAND.length() > 20 ? Build.BRAND.substring(0, 20) : Build.BRAND;
        String model = Build.MODEL.length() > 20 ? Build.MODEL.substring(0, 20) : Build.MODEL;
        String sdk = Build.VERSION.SDK;

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imsi = manager.getSubscriberId();
        String imei = manager.getDeviceId();

        StringBuilder sb = new StringBuilder();
        // url is used as-is and every field is appended with a leading '&', so url must already
        // contain its query start; values are appended without URL encoding.
        sb.append(url);
        sb.append("&").append("uplaodSrc").append("=").append("sdk");
        sb.append("&").append("errCode").append("=").append(errCode);
        sb.append("&").append("errMsg").append("=").append(errMsg);
        sb.append("&").append("imsi").append("=").append(imsi);
        sb.append("&").append("imei").append("=").append(imei);
        sb.append("&").append("haman").append("=").append(brand);
        sb.append("&").append("hstype").append("=").append(model);
        sb.append("&").append("sdk").append("=").append(sdk);
        sb.append("&").append("packageName").append("=").append(packageName);
        sb.append("&").append("pluginVersion").append("=").append(PluginInfo.getPluginVersion());
        sb.append("&").append("paySdkVersion").append("=").append(8003);

        PayReporter reporter = new PayReporter(context);
        reporter.report(sb.toString());
    }
}
