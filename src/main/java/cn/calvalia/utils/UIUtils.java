/*
 * Static helpers that reach BaseApplication's context and main-thread Handler, and use that
 * context's resources for dp-to-pixel conversion and string lookup.
 */
package cn.calvalia.utils;

import android.content.Context;
import android.os.Handler;

import cn.calvalia.BaseApplication;

/**
 * 界面相关的工具类: 全局上下文、主线程Handler、尺寸与字符串资源
 */
public class UIUtils {

    public static Context getContext() {
        return BaseApplication.getContext();
    }

    public static Handler getMainHandler() {
        return BaseApplication.getMainHandler();
    }

    // dip转px，四舍五入
    public static int dip2px(int dip) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Example: 3 dip at density 1.5 gives 4.5 + 0.5 = 5.0, cast to 5 px; without the 0.5 the
        // cast would truncate 4.5 to 4.
        return (int) (dip * density + 0.5f);
    }

    public static String getString(int resId) {
        return getContext().getResources().getString(resId);
    }
}
