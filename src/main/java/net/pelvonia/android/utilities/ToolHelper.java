/*
 * Static helpers shared across the app: per-thread date formats, touch feedback, stream copying,
 * MIME lookup and file opening, bitmap scaling and rotation, relative time text, chat mode rules
 * and restoring the logged-in user from saved JSON. Streams opened here are closed through
 * DownloadHelper.safeClose in finally blocks. Several helpers parse numbers from string resources,
 * so a non-numeric resource throws NumberFormatException. getIceServer runs on its own thread and
 * hands its result over only through IceServerParam's static fields.
 */
package net.pelvonia.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.Toast;

import gov.melvono.dx.oa.demo.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.pelvonia.android.controls.ImageBrowserActivity;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.IceServerParam;

import org.apache.cordova.camera.ExifHelper;
import org.json.JSONObject;

// 通用工具类
public class ToolHelper {
    private static final String TAG = "ToolHelper";

    /**
     * 日期格式，每个线程一个实例
     * dateTimeFormater: 完整日期时间; dayFormater: 日期; minuteFormater: 到分钟;
     * isoDateTimeFormater: 服务端带T的时间; stampFormater: 文件名用时间戳
     */
    public static final ThreadLocal<SimpleDateFormat> dateTimeFormater = formater("yyyy-MM-dd HH:mm:ss");
    public static final ThreadLocal<SimpleDateFormat> dayFormater = formater("yyyy-MM-dd");
    public static final ThreadLocal<SimpleDateFormat> minuteFormater = formater("yyyy-MM-dd HH:mm");
    public static final ThreadLocal<SimpleDateFormat> isoDateTimeFormater = formater("yyyy-MM-dd'T'HH:mm:ss");
    public static final ThreadLocal<SimpleDateFormat> stampFormater = formater("yyyyMMddHHmmss");

    /**
     * SimpleDateFormat keeps parsing state between calls and cannot be shared across threads, so
     * each thread builds its own instance on its first get(). Locale.CHINA keeps the output the
     * same whatever the device locale is.
     */
    private static ThreadLocal<SimpleDateFormat> formater(final String pattern) {
        return new ThreadLocal<SimpleDateFormat>() {
            @Override
            protected SimpleDateFormat initialValue() {
                return new SimpleDateFormat(pattern, Locale.CHINA);
            }
        };
    }

    // 按下时变暗，抬起或取消时恢复；返回false，点击事件照常触发
    public static final View.OnTouchListener TouchDark = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // An ImageView that has an image is tinted through that image; any other view, or an
            // ImageView without one, is tinted through its background. A view with neither gets no
            // feedback.
            Drawable drawable = v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    ? ((ImageView) v).getDrawable() : v.getBackground();
            if (drawable != null) {
                // ACTION_MOVE leaves the tint as it is, so a finger dragged off the view keeps it
                // dark until up or cancel arrives.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    drawable.clearColorFilter();
                }
                v.invalidate();
            }
            return false;
        }
    };

    // 使用自签名证书时不校验主机名
    public static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    // 使用自签名证书时信任所有证书
    public static void trustAllHosts() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[]{};
            }
        }};
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Html中的<img>按url下载显示，失败时不显示图片
    public static final Html.ImageGetter imageGetterFromUrl = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            Drawable drawable = null;
            InputStream is = null;
            try {
                is = source.startsWith("/") ? new FileInputStream(source) : new URL(source).openStream();
                drawable = Drawable.createFromStream(is, source);
                // If createFromStream returns null, setBounds throws; the catch absorbs it and
                // null is returned.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                DownloadHelper.safeClose(is);
            }
            return drawable;
        }
    };

    public static int dp2px(Context context, float dpValue) {
        // Example: 10dp at density 2.0 gives 20.0 plus 0.5, truncated to 20. The +0.5 rounds to
        // the nearest pixel for positive values.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    // 屏幕宽度(像素)
    public static int getFormWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // 在主线程时提示，其余只记日志
    public static void showErrInfor(String errInfor, Context context) {
        Log.e(TAG, "" + errInfor);
        // Toast needs a looper, so the toast is shown only when called on the main looper; other
        // threads get only the log line.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, "出错了：" + errInfor, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isAppDebugable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // Any lookup failure gives an empty string instead of an exception.
            return "";
        }
    }

    // 缓存根目录：优先外部存储的应用缓存目录
    public static String getAppCacheDirectoryPath(Context context) {
        // getExternalCacheDir returns null when external storage is not available, and the
        // internal cache is used then. The returned path has no trailing slash.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getAbsolutePath();
    }

    // 创建聊天对象当月的图片、语音、视频缓存目录及头像目录
    public static void initCacheFolder(Context context, String userId) {
        String root = getAppCacheDirectoryPath(context);
        String currentDate = getCurrentDate();
        // Takes characters 0 to 3 and 5 to 6 of the yyyy-MM-dd date, giving "yyyy/MM/", so each
        // month gets its own subfolder under every user.
        String yearMonth = currentDate.substring(0, 4) + "/" + currentDate.substring(5, 7) + "/";
        new File(root + ConfigHelper.LOCAL_HEAD_CACHE_FOLDER_NAME).mkdirs();
        for (String folder : new String[]{"ImageCache", "VoiceCache", "VideoCache"}) {
            new File(root + "/MicroMsg/" + folder + "/" + userId + "/" + yearMonth).mkdirs();
        }
    }

    // 删除文件夹及其下所有文件
    public static void deleteFolderAndAllFiles(File file) {
        if (!file.exists()) {
            return;
        }
        // listFiles returns null for a plain file or on an I/O error, which ends the recursion
        // there. Children are deleted first because File.delete fails on a non-empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFolderAndAllFiles(child);
            }
        }
        file.delete();
    }

    /**
     * The destination is overwritten, not appended. Both streams are closed even when a read or
     * write throws, and the exception still reaches the caller.
     */
    public static void copyFile(String fromFile, String toFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(fromFile);
            os = new FileOutputStream(toFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
        } finally {
            DownloadHelper.safeClose(is);
            DownloadHelper.safeClose(os);
        }
    }

    public static byte[] getFileByteArray(String filePath) throws IOException {
        return readAll(new FileInputStream(filePath));
    }

    // assets中的文件(表情)
    public static byte[] getAssetsFileByteArray(String fileName, Context context) throws IOException {
        return readAll(context.getAssets().open(fileName));
    }

    /**
     * Takes ownership of the stream and closes it even when reading fails, so callers must not
     * reuse it.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
            return bos.toByteArray();
        } finally {
            DownloadHelper.safeClose(is);
        }
    }

    // 支持content://、file://及普通路径
    public static InputStream getInputStreamFromUriString(String uriString, Context context) throws IOException {
        // Only the prefix is checked: "content:" goes through the content resolver, "file:" is
        // turned into a path, and anything else is used as a path as it stands.
        if (uriString.startsWith("content:")) {
            return context.getContentResolver().openInputStream(Uri.parse(uriString));
        } else if (uriString.startsWith("file:")) {
            return new FileInputStream(Uri.parse(uriString).getPath());
        }
        return new FileInputStream(uriString);
    }

    public static String getMimeTypeFromPath(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ENGLISH));
        return type == null ? "application/octet-stream" : type;
    }

    public static String getMimeType(String uriString, Context context) {
        if (uriString.startsWith("content:")) {
            String type = context.getContentResolver().getType(Uri.parse(uriString));
            // Unlike getMimeTypeFromPath, an unknown content type gives an empty string, not
            // octet-stream.
            return type == null ? "" : type;
        }
        return getMimeTypeFromPath(uriString);
    }

    // 用系统中能打开该类型的程序打开文件
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        // Up to API 23 a plain file URI is passed. Newer versions go through the FileProvider
        // authority with a read grant, because they reject file URIs passed to other apps.
        if (Build.VERSION.SDK_INT <= 23) {
            uri = Uri.fromFile(file);
        } else {
            uri = FileProvider.getUriForFile(context, ConfigHelper.FILEPROVIDER_AUTHORITIES, file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, DownloadHelper.getMIMEType(file));
        context.startActivity(intent);
    }

    // 查看大图，显示第index张
    public static void viewLargeImageList(Context context, String[] imageUrls, int index) {
        Intent intent = new Intent(context, ImageBrowserActivity.class);
        // Only imageUrls[index] goes into the intent, as its data, so index must be inside the
        // array.
        intent.setData(Uri.parse(imageUrls[index]));
        context.startActivity(intent);
    }

    public static void viewSingleLargeImage(Context context, String imagePath) {
        viewLargeImageList(context, new String[]{Uri.fromFile(new File(imagePath)).toString()}, 0);
    }

    // 等比缩放到最大宽高之内，不放大
    public static int[] calculateAspectRatio(int origWidth, int origHeight, int maxWidth, int maxHeight) {
        // Example: 4000x3000 into 1000x1000 gives a ratio of 0.25 and a size of 1000x750. A
        // 500x400 image keeps its size, because the ratio is capped at 1 so images are never
        // enlarged. Each side is at least 1.
        double ratio = Math.min(1d, Math.min((double) maxWidth / origWidth, (double) maxHeight / origHeight));
        return new int[]{Math.max(1, (int) Math.round(origWidth * ratio)), Math.max(1, (int) Math.round(origHeight * ratio))};
    }

    // 按最大宽高读取缩放后的图片，无法解码时返回null
    public static Bitmap getScaledBitmap(String imageUrl, int maxWidth, int maxHeight, Context context) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the header to get the original size. The stream is then closed
        // and reopened for the real decode, because the first read has consumed it.
        options.inJustDecodeBounds = true;
        InputStream is = getInputStreamFromUriString(imageUrl, context);
        try {
            BitmapFactory.decodeStream(is, null, options);
        } finally {
            DownloadHelper.safeClose(is);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int[] size = calculateAspectRatio(options.outWidth, options.outHeight, maxWidth, maxHeight);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // Doubles the sample size while halving again would still cover the target, so the decode
        // never goes below the target and createScaledBitmap only shrinks. Example: 4000x3000 to
        // 1000x750 stops at 4, since 4000/8 = 500 is below 1000.
        while (options.outWidth / (options.inSampleSize * 2) >= size[0] && options.outHeight / (options.inSampleSize * 2) >= size[1]) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        is = getInputStreamFromUriString(imageUrl, context);
        try {
            bitmap = BitmapFactory.decodeStream(is, null, options);
        } finally {
            DownloadHelper.safeClose(is);
        }
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }

    public static Bitmap zoomImg(Bitmap bm, float newWidth, float newHeight) {
        Matrix matrix = new Matrix();
        // Each axis is scaled on its own, so the aspect ratio changes unless the targets keep it.
        matrix.postScale(newWidth / bm.getWidth(), newHeight / bm.getHeight());
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
    }

    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Draws the rounded rectangle as a mask; SRC_IN then keeps the bitmap's pixels only where
        // the mask is opaque, leaving the corners transparent.
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    // 旋转图片，并把EXIF中的方向重置为正常
    public static Bitmap getRotatedBitmap(int rotate, Bitmap bitmap, ExifHelper exif) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotate);
        try {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The EXIF orientation is reset only after the rotated bitmap exists. On
            // OutOfMemoryError both the original bitmap and its EXIF data are left unchanged.
            exif.resetOrientation();
        } catch (OutOfMemoryError e) {
            // 旋转失败时使用原图
        }
        return bitmap;
    }

    // 图片需要旋转的角度：媒体库记录的方向，或文件EXIF中的方向
    public static int getImageOrientation(Context context, Uri uri) {
        int rotate = 0;
        try {
            // Content URIs read the orientation column from the media store; any other URI is
            // treated as a file path and read through EXIF. Any exception leaves the result at 0.
            if ("content".equals(uri.getScheme())) {
                Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.ORIENTATION}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        rotate = cursor.getInt(0);
                    }
                    cursor.close();
                }
            } else {
                ExifHelper exif = new ExifHelper();
                exif.createInFile(uri.getPath());
                exif.readExifData();
                rotate = exif.getOrientation();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    // 手机是否打开了"允许模拟位置"
    public static boolean getCanMockPosition(Context context) {
        // The setting is read with a default of 0, so a missing value counts as off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0;
    }

    // 除法，按scale位小数向上舍入
    public static double divRoundUp(String v1, String v2, int scale) {
        // Example: "10" and "3" with scale 2 give 3.34, because ROUND_UP rounds away from zero.
        // Non-numeric input throws NumberFormatException, and a zero divisor throws
        // ArithmeticException.
        return new BigDecimal(v1).divide(new BigDecimal(v2), scale, BigDecimal.ROUND_UP).doubleValue();
    }

    public static String getCurrentDate() {
        return dayFormater.get().format(new Date());
    }

    public static String getCurrentDateTime() {
        return dateTimeFormater.get().format(new Date());
    }

    public static String CaculateWeekDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // month is 1-based here and is turned into Calendar's 0-based month. DAY_OF_WEEK runs from
        // 1 for Sunday to 7, which is why 1 is subtracted for the array index.
        calendar.set(year, month - 1, day);
        return new String[]{"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"}[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * 以友好的方式显示时间，sdate为dateTimeFormater格式，无法解析时原样返回
     * showTime为true(聊天)：今天 HH:mm、昨天 HH:mm、前天 HH:mm，更早 yyyy-MM-dd HH:mm
     * showTime为false：刚刚、n分钟前、n小时前、昨天、前天、n天前(10天内)，更早 yyyy-MM-dd
     */
    public static String friendly_time(String sdate, boolean showTime) {
        Date time;
        try {
            time = dateTimeFormater.get().parse(sdate);
        } catch (Exception e) {
            return sdate;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(time);
        Calendar today = Calendar.getInstance();
        // Both calendars are set to midnight so days counts calendar days, not 24-hour spans;
        // Math.round absorbs an hour gained or lost across a daylight saving change.
        for (Calendar c : new Calendar[]{day, today}) {
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
        }
        long days = Math.round((today.getTimeInMillis() - day.getTimeInMillis()) / 86400000d);
        // Built with a leading space so it can be appended after 昨天 or 前天; for today it is
        // trimmed.
        String hourMinute = showTime ? " " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(time) : "";
        if (days == 0) {
            if (showTime) {
                return hourMinute.trim();
            }
            // Example: a time 90 minutes ago today gives 1小时前, since minutes/60 truncates. A time
            // later today than now is clamped to 0 minutes and gives 刚刚.
            long minutes = Math.max(0, (System.currentTimeMillis() - time.getTime()) / 60000);
            return minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前" : minutes / 60 + "小时前";
        } else if (days == 1) {
            return "昨天" + hourMinute;
        } else if (days == 2) {
            return "前天" + hourMinute;
        } else if (days > 2 && days <= 10 && !showTime) {
            return days + "天前";
        }
        return showTime ? minuteFormater.get().format(time) : dayFormater.get().format(time);
    }

    // 按发送对象id判断聊天模式：0 个人，1 全体，3 部门，2 自定义组
    public static int getChatModeBySendToUserId(Context context, int sendToUserId) {
        // Ranges by id: below the public id is a single person, equal to it is everyone, from
        // there up to but not including the team start id is a department, and anything at or
        // above the team start is a custom group. Example with a public id of 10000 and a team
        // start of 20000: 15000 gives 3.
        int publicMessageId = Integer.parseInt(context.getString(R.string.app_public_message_id));
        if (sendToUserId < publicMessageId) {
            return 0;
        } else if (sendToUserId == publicMessageId) {
            return 1;
        } else if (sendToUserId < Integer.parseInt(context.getString(R.string.app_team_message_start_id))) {
            return 3;
        }
        return 2;
    }

    /**
     * 从登录时保存的用户信息(ConfigHelper.getLastLoginUser，JSON，键为CurrentUser的setter名去掉set)恢复当前用户，
     * 没有保存时不做处理，任何错误都不抛出
     */
    public static void initialCurrentUser(Context context) {
        try {
            String lastLoginUser = ConfigHelper.getLastLoginUser(context);
            if (lastLoginUser == null || lastLoginUser.equals("")) {
                return;
            }
            JSONObject user = new JSONObject(lastLoginUser);
            // getMethods includes inherited public methods. Only public static setters with one
            // parameter whose name without "set" is a key in the JSON are called, so setName would
            // read the key "Name".
            for (Method method : CurrentUser.class.getMethods()) {
                String key = method.getName().substring(3);
                if (!method.getName().startsWith("set") || !Modifier.isStatic(method.getModifiers())
                        || method.getParameterTypes().length != 1 || !user.has(key)) {
                    continue;
                }
                try {
                    Class<?> type = method.getParameterTypes()[0];
                    // int and boolean parameters read typed values; every other parameter type
                    // receives a string, and a mismatch is only logged. Each key is handled on its
                    // own, so one bad field does not stop the others.
                    method.invoke(null, type == int.class ? user.getInt(key)
                            : type == boolean.class ? user.getBoolean(key) : user.getString(key));
                } catch (Exception e) {
                    Log.e(TAG, "initialCurrentUser " + key + ": " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "initialCurrentUser: " + e.getMessage());
        }
    }

    // 后台向服务器获取视频通话用的ICE服务器地址和凭据
    public static void getIceServer(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread because Android does not allow network calls on the main
                // thread. There is no callback; readers of IceServerParam see the earlier values
                // until this finishes.
                HttpURLConnection conn = null;
                try {
                    conn = DownloadHelper.openConnection(context, ConfigHelper.getServerWebRoot(context)
                            + context.getString(R.string.server_get_ice_server_handler)
                            + "?key=" + ConfigHelper.getAppClientAccessServerKey() + "&uid=" + CurrentUser.getUserId());
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject result = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
                        // Url and Credential change only when the response's Result is true;
                        // otherwise they keep their earlier values.
                        if (result.getBoolean("Result")) {
                            IceServerParam.Url = result.getString("Url");
                            IceServerParam.Credential = result.getString("Credential");
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "getIceServer: " + e.getMessage());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
