/*
 * Stand-in for the Fiksu tracking SDK's FiksuTrackingManager (outside code, not rebuilt here). The
 * app only hands this class to the native engine (KDNativeContext.kdGetFiksuAgentClass).
 */
package com.fiksu.asotracking;

public final class FiksuTrackingManager {
}
