/*
 * One lazily created BitmapUtils, guarded by a synchronized getter, loads every image passed to
 * display.
 */
package cn.calvalia.utils;

import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

/**
 * 全应用共用一个BitmapUtils加载网络图片
 */
public class BitmapHelper {

    private static BitmapUtils bitmapUtils;

    public static void display(ImageView imageView, String url) {
        getBitmapUtils().display(imageView, url);
    }

    private static synchronized BitmapUtils getBitmapUtils() {
        if (bitmapUtils == null) {
            // Built on first use with the context from UIUtils.
            bitmapUtils = new BitmapUtils(UIUtils.getContext());
        }
        return bitmapUtils;
    }
}
