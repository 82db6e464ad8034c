/*
 * Converts between Bitmaps and Base64 text, encoding through JPEG.
 */
package cn.calvalia.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * 图片与Base64字符串互转
 */
public class ImageUtils {

    // 压缩为JPEG后编码，不换行
    public static String bitmap2Base64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // NO_WRAP leaves out line breaks, so the result stays on one line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    // 解码失败或不是图片时返回null
    public static Bitmap base64ToBitmap(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            // decodeByteArray returns null for bytes that are not an image.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
