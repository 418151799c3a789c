/*
 * Shows an in-app WebView for the Intent's "url" extra, or "param1" when that is empty, with the
 * "title" extra and a spinner until a page finishes. The page talks back through JavaScript
 * alerts: "finish", "result_ok" and "userId:<n>" set the result, close the screen or open a user
 * page, and other alerts fall through to the default. File chooser requests store their callback
 * in one of two fields and launch an image picker, and onActivityResult returns the picked URIs.
 * Downloads go to DownloadHelper under a guessed file name.
 */
package net.pelvonia.android.general;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.main.UserDetails;
import net.pelvonia.android.utilities.DownloadHelper;
import net.pelvonia.android.utilities.ToolHelper;

/**
 * 本空间用于执行一般性的浏览器操作
 */
public class GeneralBrowserActivity extends Activity {

    private WebView webView;
    /**
     * Callback from the openFileChooser overloads; it takes a single Uri and is cleared after one
     * answer.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback from onShowFileChooser, which takes an array of Uris; onActivityResult checks it
     * before uploadMessage and clears it after one answer.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Request code that ties the picker result back to this activity's file callbacks.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.general_browser);
        initView();
    }

    //初始化各个控件
    private void initView() {
        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        btnBack.setOnTouchListener(ToolHelper.TouchDark);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent it = getIntent();
        final TextView titleText = (TextView) findViewById(R.id.tv_title);
        if(it.hasExtra("title")){
            titleText.setText(it.getStringExtra("title"));
        }

        final ProgressDialog pd = new ProgressDialog(GeneralBrowserActivity.this, 5);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setMessage("加载中...");
        //如果设置总是成功结果则直接处理
        if(getIntent().getBooleanExtra("result_ok",false)){
            // Set before any page loads, so the caller gets RESULT_OK even if the user just
            // presses back.
            setResult(RESULT_OK);
        }
        pd.show();
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        /*把html中的内容放大webview等宽的屏幕中*/
        webView.getSettings().setUseWideViewPort(true);
        /*把图片调整到适合webview的大小*/
        webView.getSettings().setLoadWithOverviewMode(true);
        /*webview中缩放屏幕*/
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        }
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this same WebView and returns true so the system does not
                // hand it to an outside browser.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (pd != null) {
                    pd.dismiss();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if(!title.contains(getString(R.string.server_web_root).replace("http://",""))){
                    titleText.setText(title);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // An alert of exactly "finish" sets RESULT_OK and closes the screen;
                // result.cancel() ends the JS alert without showing it, and returning true marks
                // it handled.
                if(message.equals("finish")){
                    setResult(RESULT_OK);
                    finish();
                    result.cancel();
                    return true;
                }
                // Marks success but leaves the page open.
                if(message.equals("result_ok")){
                    setResult(RESULT_OK);
                    result.cancel();
                    return true;
                }
                // For "userId:42", the text after the prefix parses to 42 and opens UserDetails
                // with that int extra; a non-numeric id throws, the exception is swallowed, and
                // the alert falls through to the default dialog.
                if(message.startsWith("userId:")){
                    try{
                        String userId = message.replace("userId:","");
                        Intent intent = new Intent(GeneralBrowserActivity.this, UserDetails.class);
                        intent.putExtra("userId", Integer.parseInt(userId));
                        startActivity(intent);
                        result.cancel();
                        return true;
                    }catch(Exception e){
                    }
                }
                return super.onJsAlert(view, url, message, result);
            }

            // Single-Uri chooser requests: each overload keeps the callback and opens the same
            // image picker, ignoring acceptType and capture.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;

                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                        String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Returning true commits to answering filePathCallback, which
                // onActivityResultAboveL does, with null when nothing is picked.
                uploadMessageAboveL = filePathCallback;
                openImageChooserActivity();
                return true;
            }

        });

        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // guessFileName builds the name from Content-Disposition, the URL and the MIME
                    // type.
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

                    DownloadHelper.DownloadWebResource(GeneralBrowserActivity.this,url,filename,"附件下载");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        //获取传递过来的URL地址
        String url = getIntent().getStringExtra("url");
        // Falls back to "param1" when "url" is missing or empty; if both are empty, no page is
        // loaded.
        if(TextUtils.isEmpty(url))
            url = getIntent().getStringExtra("param1");
        if(url != null && !url.isEmpty()){
            webView.loadUrl(url);
        }
    }

    private void openImageChooserActivity() {
        // Asks the system chooser for any openable image; the answer comes back to
        // onActivityResult with FILE_CHOOSER_RESULT_CODE.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // Returns early when no file callback is pending.
            if (null == uploadMessage && null == uploadMessageAboveL) return;
            // A cancelled pick or a missing Intent gives null, which still completes the pending
            // callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // When both callbacks are set, only the array callback is answered.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        // Any result other than RESULT_OK leaves results null, which tells the WebView that no
        // file was chosen.
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // A multi-select returns ClipData, and each item's Uri goes into results.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        results[i] = item.getUri();
                    }
                }
                // A data string replaces the ClipData list, so when both are present only the
                // single Uri is returned.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }


    /**
     * 当前组件销毁时调用
     *
     */
    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loads an empty page and clears history before detaching and destroying, so the
            // WebView stops its content before it is released.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup)webView.getParent()).removeView(webView);
            // Destroyed only after it is removed from its parent view; the field is then set to
            // null so this teardown is not repeated.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
