/*
 * Written by hand in place of the class that React Native's Gradle plugin generates into an app:
 * loadReactNative readies React Native's native libraries and its new architecture before the
 * application makes its first React host.
 */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;

import java.io.IOException;

public final class ReactNativeApplicationEntryPoint {
	private ReactNativeApplicationEntryPoint() {
	}

	public static void loadReactNative(Context context) {
		try {
			SoLoader.init(context, OpenSourceMergedSoMapping.INSTANCE);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		DefaultNewArchitectureEntryPoint.load();
	}
}
