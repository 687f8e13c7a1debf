/*
 * Compile-time flags and settings. BUY_STARS follows BuildConfig.DEBUG. MainActivity reads the
 * audio rate and stereo setting into HydraConfig.
 */
package com.g5e.mastersofmystery1;

public class MyConsts {

	public static final boolean ADWHIRL = false;		/* adwhirl promo */

	public static final boolean MULTITOUCH = false;
	
	public static final boolean ACCELEROMETER = false;
	
	public static final boolean FLURRY = false;
	public static final boolean FLURRY_APPCIRCLE = false;
	
	public static final boolean GREYSTRIPE = false;
	
	public static final boolean OPENFEINT = true;
	
	public static final String GREYSTRIPEKEY = "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa";
	public static final String FLURRYKEY = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
	public static final String ADWHIRL_KEY = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
	
	public static final String FLURRY_BUILD_ID = "fat.plus";
	public static final String FLURRY_APPCIRCLE_INTENT = "suckiesfull.APPCIRCLE_CATALOG";
	
	
	/**
	 * False in this build, because BuildConfig.DEBUG is false.
	 */
	public static final boolean BUY_STARS = BuildConfig.DEBUG;

	/**
	 * Passed to HydraConfig together with AUDIO_STEREO, so audio is set up as mono at 22050 Hz.
	 */
	public static final int AUDIO_SAMPLE_RATE = 22050;
	public static final boolean AUDIO_STEREO = false;

	public static final String TWITTER_ACCT = "example_studio";

}
