package com.evtania.app.support.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.evtania.app.support.Params;
import com.evtania.app.support.appcompat.SerializableSessionId;
import com.evtania.app.support.internal.license.InvalidLicenseEvent;
import com.evtania.app.support.internal.license.vm.LicenseVerificationResult;
import com.evtania.app.vm.SerialNumberVerification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's session core: its context, the document's Params, the licence, and the download of
 * server documents.
 */
public abstract class DocumentsAgentInternal {
    private static final String TAG = "示例办公";

    protected final SerializableSessionId mSessionId = new SerializableSessionId();
    private Context context;
    private Params params;
    private SerialNumberVerification verification;
    protected int connectTimeoutSeconds = 20;
    protected int readTimeoutSeconds = 20;

    protected void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Params getParams() {
        return params;
    }

    protected void setParams(Params params) {
        this.params = params;
    }

    /**
     * Stand-in for the SDK's licence server, which can't be had here: it refuses every serial
     * number, so licenseRequired() stays true and no document opens.
     */
    protected void verifyLicense(String serialNumber) {
        verification = SerialNumberVerification.error(serialNumber, LicenseVerificationResult.ERROR);
    }

    protected boolean licenseRequired() {
        return verification == null || !verification.valid();
    }

    /**
     * The licensee's name is shown only under a valid licence.
     */
    protected boolean isCorpInfoVisible() {
        return !licenseRequired();
    }

    /**
     * The SDK's serial-number dialog; a number entered there goes to the licence server.
     */
    protected void showLicenseInputDialog(final InvalidLicenseEvent event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final EditText input = new EditText(context);
                input.setHint("序列号");
                new AlertDialog.Builder(context)
                        .setTitle("请输入序列号")
                        .setMessage("序列号验证失败（" + event.getResult() + "），请输入有效的序列号。")
                        .setView(input)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                verifyLicense(input.getText().toString());
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    protected void notifyOnOpenFileFailed(final Throwable throwable) {
        Log.e(TAG, "打开文档失败", throwable);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, throwable.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the document into the cache (unless a copy is there and overwrite is false), then
     * opens the local copy as the given raw file type. corpInfoVisible is for viewers that show
     * the licensee; the image viewer shows none.
     */
    protected void downloadDocument(final String title, final String suffix, final String url, final Params params,
                                    final String rawFileType, final boolean overwrite, boolean corpInfoVisible) {
        final File file = new File(context.getCacheDir(), title.endsWith(suffix) ? title : title + suffix);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overwrite || !file.exists()) {
                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setConnectTimeout(connectTimeoutSeconds * 1000);
                        connection.setReadTimeout(readTimeoutSeconds * 1000);
                        InputStream in = connection.getInputStream();
                        OutputStream out = new FileOutputStream(file);
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                        out.close();
                        in.close();
                    }
                    params.setSourceType(Params.SourceType.LOCAL);
                    params.setDocumentLocalAddress(file.getAbsolutePath());
                    params.setRawFileType(Params.RawFileType.valueOf(rawFileType));
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            openImageFileWithParams(params);
                        }
                    });
                } catch (Exception e) {
                    file.delete();
                    notifyOnOpenFileFailed(e);
                }
            }
        }).start();
    }

    protected abstract void openImageFileWithParams(Params params);
}
