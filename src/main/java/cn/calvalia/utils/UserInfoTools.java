/*
 * Saves one UserInfo to the app-private "user_info" SharedPreferences file and rebuilds it from
 * there. Save and load must use the same key strings. A load with nothing saved returns a UserInfo
 * filled with fallback values.
 */
package cn.calvalia.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.calvalia.bean.UserInfo;

/**
 * 关于用户存储与获取的工具类
 */
public class UserInfoTools {

    // preferences文件
    private SharedPreferences sp;

    public UserInfoTools(Context context) {
        // MODE_PRIVATE limits the file to this app, and every instance opened with the same name
        // reads and writes the same stored values.
        this.sp = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
    }

    //保存用户信息
    public void saveUserInfoToSp(UserInfo userInfo) {
        // All nine fields go through one editor, so a single commit writes them together.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("user_uid", userInfo.getUid());
        editor.putString("user_username", userInfo.getUserName());
        editor.putString("user_info_phone", userInfo.getUserPhone());
        editor.putString("user_info_nickname", userInfo.getUserNickname());
        editor.putInt("user_info_sex", userInfo.getUserSex());
        editor.putInt("user_info_age", userInfo.getUserAge());
        editor.putInt("user_info_height", userInfo.getUserHeight());
        editor.putInt("user_info_weight", userInfo.getUserWeight());
        editor.putString("user_info_imgurl", userInfo.getUserImageUrl());
        // commit writes synchronously, so a load made right after saving reads the new values.
        editor.commit();
    }

    //加载用户信息
    public UserInfo loadUserInfoFromSp() {
        UserInfo userInfo = new UserInfo();
        // 有数据用数据，没数据生成默认数据
        userInfo.setUid(sp.getInt("user_uid", 0));
        userInfo.setUserName(sp.getString("user_username", ""));
        userInfo.setUserPhone(sp.getString("user_info_phone", ""));
        userInfo.setUserNickname(sp.getString("user_info_nickname", ""));
        // Missing int keys fall back to fixed defaults (sex 2, age 18, height 172, weight 50).
        // Missing strings become empty.
        userInfo.setUserSex(sp.getInt("user_info_sex", 2));
        userInfo.setUserAge(sp.getInt("user_info_age", 18));
        userInfo.setUserHeight(sp.getInt("user_info_height", 172));
        userInfo.setUserWeight(sp.getInt("user_info_weight", 50));
        userInfo.setUserImageUrl(sp.getString("user_info_imgurl", ""));

        // Returns a new object on every call, even when nothing was saved.
        return userInfo;

    }


}
