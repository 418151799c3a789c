/*
 * Sets up process-wide configuration when the application object is created, before any activity
 * runs. attachBaseContext installs MultiDex. onCreate then stores the server web root and the
 * flags derived from it through ConfigHelper, initializes the Baidu map SDK and the Universal
 * Image Loader singleton, and sets the file provider authority and chat action name that other
 * classes read later.
 */
package net.pelvonia.android.main;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import gov.melvono.dx.oa.demo.R;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.utilities.ConfigHelper;

public class AppApplication extends Application {
    @Override
    public void onCreate() {
        // Order matters: the HTTPS flag is derived from the stored web root, so setServerWebRoot
        // must run first.
        super.onCreate();

        // init server web root from resources
        ConfigHelper.setServerWebRoot(this, getString(R.string.server_web_root));

        // use https when the server web root starts with https://
        ConfigHelper.setUseHttps(this, ConfigHelper.getServerWebRoot(this).toLowerCase().startsWith("https://"));

        // flag which deployment the server web root belongs to
        ConfigHelper.setIsNxOA(this, getString(R.string.server_web_root).equals("http://203.0.113.1"));

        // Each deployment flag compares the raw resource string with exact equals, so a trailing
        // slash or a change of case leaves it false. Because the compared literals differ, at most
        // one flag is true.
        ConfigHelper.setIsFpOA(this, getString(R.string.server_web_root).equals("http://203.0.113.2:8080"));

        ConfigHelper.setIsYnUFEOA(this, getString(R.string.server_web_root).equals("http://203.0.113.3"));

        ConfigHelper.setIsSFOA(this, getString(R.string.server_web_root).equals("http://portal-four.example"));

        ConfigHelper.setIsFODOA(this, getString(R.string.server_web_root).equals("http://192.168.101.253"));

        ConfigHelper.setIsOXBOA(this, getString(R.string.server_web_root).equals("http://portal-six.example"));

        // init Baidu map SDK
        SDKInitializer.initialize(this);

        // init loader config
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.defaultpic)    // resource or drawable
                .showImageOnFail(R.drawable.errorpic)           // resource or drawable
                .cacheInMemory(true)                            // default false
                .cacheOnDisc(true)                              // default false
                .imageScaleType(ImageScaleType.NONE)
                .build();

        // The disc cache is capped at 50 * 1024 * 1024 = 52428800 bytes and 100 files. ImageLoader
        // must be initialized before any display call, which is why this runs at application
        // start.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .discCacheSize(50 * 1024 * 1024)
                .discCacheFileCount(100)
                .writeDebugLogs()
                .build();

        // init loader instance
        ImageLoader.getInstance().init(config);

        // set file provider authority
        ConfigHelper.FILEPROVIDER_AUTHORITIES = (getApplicationContext().getPackageName() + ".fileprovider");

        // set chat message entity action name
        ChatMsgEntity.setActionName(this.getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext so that classes in secondary dex files can
        // load before onCreate uses them.
        MultiDex.install(this);
    }
}
