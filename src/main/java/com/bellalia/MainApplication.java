/*
 * Application class that supplies the React Native host. It holds one ReactNativeHost built on
 * this application, with developer support off. The host lists three packages whose modules become
 * the native modules JS can call.
 */
package com.bellalia;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.soltador.baidu.ocr.BaiduOcrPackage;
import com.soltador.loc.LocPackage;
import com.soltador.update.UpdateAppPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once per application instance, so every getReactNativeHost call returns the same
     * host.
     */
    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // A new list is built on each call, in this order, which is the module order
            // LocationModulsTest asserts.
            return Arrays.<ReactPackage>asList(
                    new LocPackage(),
                    new UpdateAppPackage(),
                    new BaiduOcrPackage()
            );
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }
}
