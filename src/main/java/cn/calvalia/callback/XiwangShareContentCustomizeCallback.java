package cn.calvalia.callback;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.calvalia.bean.ShareInfo;

/**
 * 分享内容定制. isLink true (news page): a page is shared as title, text and its link.
 * false (sport page): the screenshot is shared with the text; the ShareInfo url, if any, is the
 * screenshot uploaded to the server (QZone).
 */
public class XiwangShareContentCustomizeCallback implements ShareContentCustomizeCallback {
	private ShareInfo shareInfo;
	private boolean isLink;

	public XiwangShareContentCustomizeCallback(ShareInfo shareInfo, boolean isLink) {
		this.shareInfo = shareInfo;
		this.isLink = isLink;
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// The sport page has no ShareInfo before its first upload: only the screenshot is shared.
		if (shareInfo == null) {
			return;
		}
		String url = shareInfo.getUrl();
		paramsToShare.setTitle(shareInfo.getTitle());
		// QQ and QZone open the title link
		paramsToShare.setTitleUrl(url);
		if (isLink) {
			paramsToShare.setUrl(url);
		} else {
			paramsToShare.setImageUrl(url);
		}
		paramsToShare.setText(shareInfo.getText());
	}
}
