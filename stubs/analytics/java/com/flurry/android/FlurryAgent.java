/*
 * Stand-in for the Flurry analytics SDK's FlurryAgent (outside code, not rebuilt here). The app only
 * hands this class to the native engine (KDNativeContext.kdGetFlurryAgentClass).
 */
package com.flurry.android;

public final class FlurryAgent {
}
