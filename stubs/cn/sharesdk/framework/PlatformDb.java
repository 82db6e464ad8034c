// A stand-in for the ShareSDK sign-in and share service: the signed-in user's values on one platform.
package cn.sharesdk.framework;

import java.util.HashMap;
import java.util.Map;

public class PlatformDb {
	private final String platformName;
	private final Map<String, String> values = new HashMap<String, String>();

	public PlatformDb(String platformName) {
		this.platformName = platformName;
	}

	/** Keys read by the getters: "icon", "gender", "nickname", "userID". */
	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}

	public String getPlatformNname() {
		return platformName;
	}

	public String getUserIcon() {
		return get("icon");
	}

	public String getUserGender() {
		return get("gender");
	}

	public String getUserName() {
		return get("nickname");
	}

	public String getUserId() {
		return get("userID");
	}
}
