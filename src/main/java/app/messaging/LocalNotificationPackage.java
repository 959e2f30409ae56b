/*
 * Implements ReactPackage, with createViewManagers returning an empty list and createNativeModules
 * returning a list that holds a new LocalNotificationModule bound to the given React context.
 */
package app.messaging;

import by.velvivan.app.LocalNotificationModule;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class LocalNotificationPackage implements ReactPackage {
	@Override
	public List createViewManagers(ReactApplicationContext reactContext) {
		return CollectionsKt.emptyList();
	}

	@Override
	public List createNativeModules(ReactApplicationContext reactContext) {
		return CollectionsKt.listOf(new LocalNotificationModule(reactContext));
	}
}
