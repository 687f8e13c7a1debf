/*
 * Native-backed game activity. The static block loads the "main" library before any native call
 * such as init can run. onStart does its setup only once per instance: it reads the version code,
 * builds the audio path from the expansion file name, creates and initialises HydraGame, passes
 * the display size to native init, and overlays the inflated wings layout. The remaining public
 * methods return the APK path, the screen size and the product name.
 */
package com.g5e.mastersofmystery1;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.expansion.downloader.Constants;
import com.android.vending.expansion.downloader.Helpers;
import com.dradavex.hydra.HydraConfig;
import com.dradavex.hydra.HydraGame;
import com.g5e.KDNativeActivity;
import com.g5e.KDUtils;

import java.io.File;

public class MainActivity extends KDNativeActivity {

    private static final String LIB_NAME = "main";

    static
    {
        // Must run before init is called, or that native method has no implementation bound.
        System.loadLibrary(LIB_NAME);
    }

    private HydraGame hydra;
    private boolean started_ = false;

    @Override
    protected void onStart() {
    	Log.d("******************", "ANDROID DEVICE: " +  android.os.Build.DEVICE);
    	Log.d("******************", "ANDROID MODEL: " +  android.os.Build.MODEL);
    	Log.d("******************", "ANDROID PRODUCT: " +  android.os.Build.PRODUCT);
    	super.onStart();

        // onStart runs each time the activity becomes visible; the flag keeps setup, native init
        // and the overlay from repeating.
        if(!started_) {
        	int versionNumber;
        	try {
        		PackageInfo pinfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        		versionNumber = pinfo.versionCode;
        	} catch (Exception e) {
        		// If the lookup fails, version 1 is used, so the expansion file name is built for
        		// version 1.
        		versionNumber = 1;
        	}

        	String packagename = this.getPackageName();
        	String storageBase = Environment.getExternalStorageDirectory().toString();
        	String expansionPath = Constants.EXP_PATH;
        	String filename = Helpers.getExpansionAPKFileName(this, true, versionNumber);


        	HydraConfig my_config = new HydraConfig();
        	my_config.context = this;
            my_config.APP_TAG = LIB_NAME;

            // The path is the external storage root, then EXP_PATH, then the package name, a
            // separator, and the expansion file name, joined in that order.
            my_config.audioAssetLocation = storageBase + expansionPath + packagename + File.separator + filename;
            my_config.audioMaxSounds = 8;
            my_config.audioCachedSounds = 64;
            my_config.audioSampleRate = MyConsts.AUDIO_SAMPLE_RATE;
            my_config.audioStereo = MyConsts.AUDIO_STEREO;

            hydra = new HydraGame(my_config);
            hydra.init();

            DisplayMetrics metrics = KDUtils.getDisplayMetrics(this);
            
            // The pixel width and height are passed twice, as the screen size and as the
            // background size; the second pair widens from int to float.
            init(getApkPath(), metrics.widthPixels, metrics.heightPixels,
            	 metrics.widthPixels, metrics.heightPixels);

            started_ = true;

            // Inflated without a parent and added over the existing content, filling it in both
            // directions.
            wingView_ = this.getLayoutInflater().inflate(R.layout.wings, null);
            this.addContentView(wingView_, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public String getApkPath ()
    {
        return this.getApplicationInfo().sourceDir;
    }

    public int deviceWidth()
    {
        return KDUtils.getDisplayMetrics(this).widthPixels;
    }

    public int deviceHeight()
    {
        return KDUtils.getDisplayMetrics(this).heightPixels;
    }

    public String deviceName()
    {
        return android.os.Build.PRODUCT;
    }
    
    /**
     * Empty body; calls have no effect.
     */
    public void initializeWings(int gameWidth, int gameHeight)
    {
    	
    }

    public native void init(String apk_path, int screen_width, int screen_height, 
    		float bg_width, float bg_height);

    /**
     * Null until the first onStart finishes setup.
     */
    View wingView_;
}
