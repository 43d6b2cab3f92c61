/*
 * Handles payment-result messages posted to this Handler. A message with what 1000 carries a
 * string of key=value pairs joined by &, which is parsed into a map and reduced to a success or
 * failure report through IAPSkyPay.payResult.
 */
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class IAPListener extends Handler {
    public static final String STRING_MSG_CODE = "msg_code";
    public static final String STRING_PAY_STATUS = "pay_status";
    public static final String STRING_PAY_PRICE = "pay_price";
    public static final String STRING_ERROR_CODE = "error_code";
    public static final String STRING_CHARGE_STATUS = "3rdpay_status";

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        switch(msg.what)
        {
            case 1000:
                String retInfo = (String)msg.obj;
                Map<String, String> map = new HashMap<String, String>();
                // Splitting on either & or = gives alternating keys and values. For example,
                // "msg_code=100&pay_status=102" becomes [msg_code, 100, pay_status, 102], which
                // the loop pairs by stepping two at a time.
                String[] keyValues = retInfo.split("&|=");
                for (int i = 0; i < keyValues.length; i += 2)
                    map.put(keyValues[i], keyValues[i + 1]);
                int msgCode = Integer.parseInt(map.get(STRING_MSG_CODE));
                // The status fields are read only when msg_code is 100. pay_status 102 reports 0
                // with "success!", 101 reports 1 with the error_code text, and any other status
                // reports nothing.
                if (msgCode == 100)
                {
                    if (map.get(STRING_PAY_STATUS) != null)
                    {
                        int payStatus = Integer.parseInt(map.get(STRING_PAY_STATUS));
                        int payPrice = Integer.parseInt(map.get(STRING_PAY_PRICE));
                        int errorCode;
                        if (map.get(STRING_ERROR_CODE) != null)
                            errorCode = Integer.parseInt(map.get(STRING_ERROR_CODE));
                        switch(payStatus){
                            case 102:
                                IAPSkyPay.payResult(0, "success!");
                                break;
                            case 101:
                                IAPSkyPay.payResult(1, "Failed! code = " + map.get(STRING_ERROR_CODE));
                                break;
                            default:
                                break;
                        }
                    }
                }
                else
                {
                    // Any msg_code other than 100 is reported as a failure; if error_code is
                    // missing, "null" appears in the message text.
                    IAPSkyPay.payResult(1, "Failed! code = " + map.get(STRING_ERROR_CODE));
                }
                break;
        }
    }

    public native void nativePayResultToCPP(int ret);
}
