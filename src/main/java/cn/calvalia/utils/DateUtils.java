/*
 * Builds the string arrays used by the time and duration wheels.
 */
package cn.calvalia.utils;

/**
 * 时间选择滚轮的数据
 */
public class DateUtils {

    // "00".."23"
    public static String[] getHour() {
        return twoDigits(24);
    }

    // "00".."59"
    public static String[] getMinute() {
        return twoDigits(60);
    }

    // 持续时间可选项(分钟): 10, 20 .. 240，含默认的120
    public static String[] getMinuteAera() {
        String[] minutes = new String[24];
        for (int i = 0; i < minutes.length; i++) {
            // i = 0 gives 10 and i = 23 gives 240.
            minutes[i] = String.valueOf((i + 1) * 10);
        }
        return minutes;
    }

    private static String[] twoDigits(int count) {
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            // Pads single digits, e.g. 5 becomes 05 while 12 stays 12.
            values[i] = (i < 10 ? "0" : "") + i;
        }
        return values;
    }
}
