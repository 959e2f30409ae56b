/*
 * Stand-in for Robolectric runs: a shadow of com.facebook.soloader.SoLoader. React Native's native
 * libraries and its Hermes engine cannot load on the JVM, and SoLoader.init fails under
 * Robolectric, so init does nothing and loadLibrary reports the library as loaded.
 * src/test/resources/robolectric.properties registers it for every Robolectric run.
 */
import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {
	@Implementation
	protected static void init(Context context, ExternalSoMapping externalSoMapping) {
	}

	@Implementation
	protected static void init(Context context, boolean nativeExopackage) {
	}

	@Implementation
	protected static boolean loadLibrary(String shortName) {
		return true;
	}
}
