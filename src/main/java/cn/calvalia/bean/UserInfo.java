/*
 * Carries one user's profile between screens: MainActivity puts it into an Intent as a
 * Serializable extra, so every field must stay serializable. Sex, age, height and weight are plain
 * ints with no range checks here.
 */
package cn.calvalia.bean;

import java.io.Serializable;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {

	/**
	 * Fixed, so the serialized form does not depend on a computed class ID.
	 */
	private static final long serialVersionUID = 1L;

	private int uid;
	private String userName;
	private String userPhone;
	private String userNickname;
	/**
	 * SexPopup submits 1 for 男 and 2 for 女.
	 */
	private int userSex;
	private int userAge;
	private int userHeight;
	private int userWeight;
	// 头像: 网址、服务器路径或base64
	private String userImageUrl;
	// 第三方登录平台
	private int loginType;

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public void setUserNickname(String userNickname) {
		this.userNickname = userNickname;
	}

	public int getUserSex() {
		return userSex;
	}

	public void setUserSex(int userSex) {
		this.userSex = userSex;
	}

	public int getUserAge() {
		return userAge;
	}

	public void setUserAge(int userAge) {
		this.userAge = userAge;
	}

	public int getUserHeight() {
		return userHeight;
	}

	public void setUserHeight(int userHeight) {
		this.userHeight = userHeight;
	}

	public int getUserWeight() {
		return userWeight;
	}

	public void setUserWeight(int userWeight) {
		this.userWeight = userWeight;
	}

	public String getUserImageUrl() {
		return userImageUrl;
	}

	public void setUserImageUrl(String userImageUrl) {
		this.userImageUrl = userImageUrl;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}
}
