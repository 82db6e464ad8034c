/*
 * Shows a news article in a JavaScript-enabled web view and lets the user share it. The URL, title
 * and text come from the launching intent. The URL is loaded and stored in a ShareInfo, while
 * title and text are stored only when both are non-empty. Tapping the share icon opens SharePopup,
 * whose chosen platform goes to showShare; showShare builds an OnekeyShare request that a
 * customize callback fills from that ShareInfo.
 */
package cn.calvalia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.calvalia.R;
import cn.calvalia.bean.ShareInfo;
import cn.calvalia.callback.XiwangShareContentCustomizeCallback;
import cn.calvalia.popup.SharePopup;
import cn.calvalia.view.ProgressWebView;

public class NewsDetailActivity extends BaseActivity{

    private ShareInfo mShareInfo;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_news_detail);
        TextView tv_title = (TextView) findViewById(R.id.tb_title);
        tv_title.setText("资讯详情");
        Button back = (Button)findViewById(R.id.tb_gr);
        back.setBackgroundResource(R.drawable.return1);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView shareIv = (ImageView) findViewById(R.id.tb_share);
        shareIv.setVisibility(View.VISIBLE);
        ProgressWebView webView = (ProgressWebView) findViewById(R.id.news_detail_webivew);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);

        Intent intent = getIntent();
        String newsUrl = intent.getStringExtra("newsUrl");
        final String newsTitle = intent.getStringExtra("newsTitle");
        final String newsText = intent.getStringExtra("newsText");
        mShareInfo = new ShareInfo();
        if(!TextUtils.isEmpty(newsTitle) && !TextUtils.isEmpty(newsText)) {
            mShareInfo.setTitle(newsTitle);
            mShareInfo.setText(newsText);
        }
        // With no URL the page stays blank and the share data carries no link.
        if (!TextUtils.isEmpty(newsUrl)) {
            webView.loadUrl(newsUrl);
            mShareInfo.setUrl(newsUrl);
        }

        shareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharePopup sharePopup = new SharePopup(NewsDetailActivity.this, new SharePopup.OnSubmitListener() {
                    @Override
                    public void onSubmit(String platform) {
                        showShare(true, platform);
                    }
                });
                sharePopup.showAtLocation(NewsDetailActivity.this.findViewById(R.id.news_detail_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,0,0);
            }
        });
    }

    @Override
    protected void initData() {

    }

    private void showShare(boolean silent, String platform) {
        final OnekeyShare oks = new OnekeyShare();
        // The platform chosen in the popup is set on the request only when it is non-null.
        if (platform != null) {
            oks.setPlatform(platform);
        }
        // 新浪微博分享当前页面的截图
        if (SinaWeibo.NAME.equals(platform)) {
            oks.setViewToShare(findViewById(R.id.news_detail_layout));
        }

        // 在自动授权时禁用SSO方式
        oks.disableSSOWhenAuthorize();

        // Title, text and URL reach the share through this callback built from mShareInfo rather
        // than through OnekeyShare setters.
        oks.setShareContentCustomizeCallback(new XiwangShareContentCustomizeCallback(mShareInfo, true));

        oks.show(this);
    }

    /**
     * Captures the window by laying the decor view out at the display's full size, enabling its
     * drawing cache and copying that cache into a new bitmap.
     */
    private Bitmap shot() {
        // 获取windows中最顶层的view
        View view = getWindow().getDecorView();
        Display display =getWindowManager().getDefaultDisplay();
        view.layout(0, 0, display.getWidth(), display.getHeight());

        // 允许当前窗口保存缓存信息
        view.setDrawingCacheEnabled(true);

        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache());

        return bmp;

    }

}
