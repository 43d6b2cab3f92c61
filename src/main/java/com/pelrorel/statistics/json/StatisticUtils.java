package com.pelrorel.statistics.json;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Device, network and encoding helpers for statistics. */
public class StatisticUtils {

    /**
     * While false, the reflection and class-lookup failures in the subscriber-ID methods are
     * swallowed without printing.
     */
    private static final boolean DBG = false;

    /**
     * To check the network is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not connected.
        if (conn == null) return false;
        NetworkInfo info = conn.getActiveNetworkInfo();
        // No active network means false; a network that is still connecting already counts as
        // connected.
        return (info == null) ? false : info.isConnectedOrConnecting();
    }

    /**
     * Returns the line 1 number, or an empty string if it is missing or too short.
     */
    public static String getSmsCenter(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String smsCentor = telephonyManager.getLine1Number();
        // Null or up to 4 characters yields an empty string: "1234" becomes "", while "12345" is
        // returned unchanged.
        smsCentor = (smsCentor == null || smsCentor.length() <= 4) ? "" : smsCentor;// 简单过滤
        return smsCentor;
    }

    /**
     * Get IMEI number from phone
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getDeviceId();
    }

    /**
     * To get the Android ID of current phone
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns 0 for no network or an unhandled type, 1 for Wi-Fi, 2 for CDMA, EDGE, GPRS, 1xRTT or
     * iDEN, 3 for the UMTS, EVDO, HSPA-family and eHRPD subtypes, 4 for LTE. For example, mobile
     * with subtype HSDPA gives 3, and a mobile subtype not listed stays 0.
     */
    public static int getNetworkType(Context context) {
        int netType = 0;
        ConnectivityManager mConnMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo nwInfo = mConnMgr.getActiveNetworkInfo();
        if (nwInfo != null) {
            switch (nwInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    switch (nwInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64  kbps
                        case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps
                        case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps
                        case TelephonyManager.NETWORK_TYPE_IDEN: // ~ 25 kbps
                            netType = 2;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps
                        case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 1-2 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps
                        case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps
                        case TelephonyManager.NETWORK_TYPE_EHRPD:  // ~ 1-2 Mbps
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            netType = 3;
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            netType = 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    netType = 1;
                    break;
                default:
                    break;
            }
        }
        return netType;
    }

    /**
     * Get SubscriberId of current SIM card by reflection (slot:sim slot)
     */
    public static String getSubscriberId(Context context, int slot) {
        try {
            // If this class loads, the getSubscriberIdMTK path decides the result;
            // ClassNotFoundException falls through to the next probe.
            Class.forName("android.telephony.gemini.GeminiSmsManager");// android.telephony.gemini.GeminiSmsManager
            return getSubscriberIdMTK(context, slot);
        } catch (ClassNotFoundException e) {
            if (DBG) e.printStackTrace();
        }
        try {
            // Both classes must load to choose getSubscriberIdQC; if either is absent the generic
            // reflection below is tried.
            Class.forName("android.telephony.MSimSmsManager");// android.telephony.MSimSmsManager
            Class.forName("android.telephony.MSimTelephonyManager");// MSimTelephonyManager
            return getSubscriberIdQC(context, slot);
        } catch (ClassNotFoundException e) {
            if (DBG) e.printStackTrace();
        }

        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            // Looks up a getSubscriberId(int) declared on TelephonyManager itself; a null result
            // or any caught reflection failure drops to the slot-0 fallback.
            Method m = TelephonyManager.class.getDeclaredMethod("getSubscriberId",
                    new Class[]{int.class});
            m.setAccessible(true);
            String result = (String) m.invoke(tm, slot);
            if (result != null) {
                return result;
            }
        } catch (NoSuchMethodException e) {
            if (DBG) e.printStackTrace();
        } catch (IllegalArgumentException e) {
            if (DBG) e.printStackTrace();
        } catch (IllegalAccessException e) {
            if (DBG) e.printStackTrace();
        } catch (InvocationTargetException e) {
            if (DBG) e.printStackTrace();
        }

        // Slot 0 gets the default subscriber ID and every other slot an empty string.
        return slot == 0 ? tm.getSubscriberId() : "";
    }

    /**
     * Get SubscriberId of SIM card at present mode
     * API: TelephonyManager#getSubscriberIdGemini(int)
     */
    private static String getSubscriberIdMTK(Context context, int slot) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Method m = null;
            try {
                // Tries a primitive int parameter first, then a boxed Integer; the autoboxed slot
                // fits either signature when invoked.
                m = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", int.class);
            } catch (NoSuchMethodException e) {
                m = TelephonyManager.class.getDeclaredMethod("getSubscriberIdGemini", Integer.class);
            }
            m.setAccessible(true);
            // A null from the reflected method is returned as-is, without the slot-0 fallback.
            return (String) m.invoke(tm, slot);
        } catch (NoSuchMethodException e) {
            if (DBG) e.printStackTrace();
        } catch (IllegalArgumentException e) {
            if (DBG) e.printStackTrace();
        } catch (IllegalAccessException e) {
            if (DBG) e.printStackTrace();
        } catch (InvocationTargetException e) {
            if (DBG) e.printStackTrace();
        }
        return slot == 0 ? tm.getSubscriberId() : "";
    }

    /**
     * Get SubscriberId of SIM card at present mode
     * API: MSimTelephonyManager#getSubscriberId(int)
     */
    private static String getSubscriberIdQC(Context context, int sim) {
        // If the "phone_msim" service is absent, reflection is skipped and only the slot-0
        // fallback runs.
        Object msimTelMgr = context.getSystemService("phone_msim");
        if (msimTelMgr != null) {
            try {
                Method m = null;
                try {
                    // Same int-then-Integer lookup, on the service object's runtime class.
                    m = msimTelMgr.getClass().getDeclaredMethod("getSubscriberId", int.class);
                } catch (NoSuchMethodException e) {
                    m = msimTelMgr.getClass().getDeclaredMethod("getSubscriberId", Integer.class);
                }
                m.setAccessible(true);
                return (String) m.invoke(msimTelMgr, sim);
            } catch (NoSuchMethodException e) {
                if (DBG) e.printStackTrace();
            } catch (IllegalArgumentException e) {
                if (DBG) e.printStackTrace();
            } catch (IllegalAccessException e) {
                if (DBG) e.printStackTrace();
            } catch (InvocationTargetException e) {
                if (DBG) e.printStackTrace();
            }
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return (sim == 0) ? tm.getSubscriberId() : "";
    }

    /**
     * Uses DES with the provider's default mode and padding. The key bytes are the decimal digits
     * of key in the platform charset, and DESKeySpec needs at least 8 of them. So 12345678 works,
     * while 1234 gives only 4 bytes; DESKeySpec then throws InvalidKeyException, which is caught,
     * and the method returns null.
     */
    public static String getDESEncryptString(String plainText, long key) {
        byte[] encryptedText = null;
        try {
            Cipher cipher = Cipher.getInstance("DES");

            SecureRandom sr = new SecureRandom();
            DESKeySpec dks = new DESKeySpec(String.valueOf(key).getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);

            cipher.init(Cipher.ENCRYPT_MODE, secretKey, sr);
            // Plaintext is encoded as UTF-8; a null plainText throws NullPointerException, which
            // none of the catches handle.
            encryptedText = cipher.doFinal(plainText.getBytes("UTF-8"));

        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encryptedText == null ? null : bytesToString(encryptedText); // 加密失败时没有结果
    }

    /**
     * Writes each byte as a signed decimal, joined by '|': {5, -12, 127} becomes "5|-12|127", and
     * an empty array gives "".
     */
    public static String bytesToString(byte[] bytes) {
        // Logs the array's default toString, its type and hash, not its contents.
        Log.d("Utils", bytes.toString());

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append("" + bytes[i]);
            if (i < bytes.length - 1) sb.append("|");
        }
        return sb.toString();
    }

}
