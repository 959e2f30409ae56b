/*
 * Implements M_2, with c returning Z3.o_2.i() and d returning Z3.o_2.d wrapped around a new
 * LocalNotificationModule bound to the given React context.
 */
package app.messaging;

import by.velvivan.app.LocalNotificationModule;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import l1.M_2;

public final class LocalNotificationPackage implements M_2 {
	@Override
	public List c(ReactApplicationContext reactContext) {
		return Z3.o_2.i();
	}

	@Override
	public List d(ReactApplicationContext reactContext) {
		return Z3.o_2.d(new LocalNotificationModule(reactContext));
	}
}
