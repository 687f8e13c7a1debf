/*
 * Stand-in for the native engine (libmain.so): the store's result callback.
 */
package libmain;

import com.g5e.KDNativeStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(KDNativeStore.class)
public class ShadowKDNativeStore {

    @Implementation
    protected static boolean kdStoreEndPurchase(int nativeHandle, String productId, int state) {
        Engine.record("kdStoreEndPurchase", nativeHandle, productId, state);
        return true;
    }
}
