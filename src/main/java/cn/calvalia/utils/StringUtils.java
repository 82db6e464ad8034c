/*
 * String helpers: the app version name, a mobile number check and a hex dump of bytes.
 */
package cn.calvalia.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.regex.Pattern;

/**
 * 字符串相关的工具类
 */
public class StringUtils {

    // 大陆手机号: 1开头，第二位3-9，共11位
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    // 当前应用的版本名
    public static String getVersionName(Context context) throws PackageManager.NameNotFoundException {
        // Throws if the package cannot be found.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }

    public static boolean isMobileNO(String mobiles) {
        // The whole string must match, e.g. 13812345678 matches, while a 10-digit number or one
        // starting with 12 does not.
        return MOBILE.matcher(mobiles).matches();
    }

    // 字节转十六进制，大写、空格分隔，如 "AA 48 01"
    public static String bytes2hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Byte 0xAA is -86, and shifting keeps the sign; & 0x0f keeps only the high nibble A,
            // so the pair written is AA.
            sb.append(HEX[(bytes[i] >> 4) & 0x0f]).append(HEX[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }
}
