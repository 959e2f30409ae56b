/*
 * Written by hand in place of the list that React Native's autolinking generates into an app. No
 * autolinked library is in this repository, so it holds React Native's own MainReactPackage.
 */
package com.facebook.react;

import com.facebook.react.shell.MainReactPackage;

import java.util.ArrayList;
import java.util.List;

public final class PackageList {
	public PackageList(ReactNativeHost reactNativeHost) {
	}

	public List<ReactPackage> getPackages() {
		List<ReactPackage> packages = new ArrayList<>();
		packages.add(new MainReactPackage());
		return packages;
	}
}
