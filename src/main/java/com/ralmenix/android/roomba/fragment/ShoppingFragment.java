/*
 * Shows two store icons and, when one is tapped, hides both icon layouts and opens that store's
 * page in the embedded WebView. initView finds the views and routes icon clicks to onClick, which
 * maps each icon id to its URL and passes it to setWebView. initData only logs.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralmenix.android.roomba.R;

public class ShoppingFragment extends baseFragment implements View.OnClickListener {
    private static final String TAG = "ShoppingFragment";
    /**
     * Addresses loaded by setWebView; onClick selects one of them by the id of the tapped icon.
     */
    private static final String Url_JD = "http://store-a.example/search.html";
    private static final String Url_TaoBao = "https://store-b.example/";

    private Context context;
    /**
     * Created on the first setWebView call and reused on later ones.
     */
    private WebViewClient client;
    private ImageView imageView_tb;//淘宝图标
    public WebView webView;//网页
    private RelativeLayout layout_tb;//淘宝网页
    private RelativeLayout layout_jd;//京东网页

    private ImageView imageView_jd;//京东图标
    private ImageView imageView_logo;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping, container, false);
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        context = getActivity();
        imageView_tb = (ImageView) view.findViewById(R.id.image_tb);
        imageView_jd = (ImageView) view.findViewById(R.id.image_jd);
        webView = (WebView) view.findViewById(R.id.webView_shopping);
        layout_tb = (RelativeLayout) view.findViewById(R.id.layout_tb);
        layout_jd = (RelativeLayout) view.findViewById(R.id.layout_jd);

        imageView_tb.setOnClickListener(this);
        imageView_jd.setOnClickListener(this);

    }

    @Override
    public void initData() {
        // Nothing is loaded here; the page loads only after an icon tap.
        Log.i(TAG, "in");
    }

    /**
     * 隐藏图标布局，在本WebView中加载地址；
     * 设置WebViewClient，使链接在本WebView中打开而不唤起默认浏览器。
     * */
    private void setWebView(String url) {
        if (client == null) {
            client = new WebViewClient();
        }
        // Both icon layouts are hidden whichever icon was tapped, and nothing in this class makes
        // them visible again.
        layout_jd.setVisibility(View.GONE);
        layout_tb.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        client.shouldOverrideUrlLoading(webView, url);
        // JavaScript and the client are set before loadUrl so that they apply to this page load.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(client);
        webView.loadUrl(url);


            }

    @Override
    public void onClick(View v) {
        // Only the two icons register this listener; a click from any other id matches no case and
        // does nothing.
        switch (v.getId()) {
            case R.id.image_tb:
                setWebView(Url_TaoBao);
                break;
            case R.id.image_jd:
                setWebView(Url_JD);
                break;
        }
    }
}
