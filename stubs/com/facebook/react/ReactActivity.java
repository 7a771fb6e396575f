// Stand-in for React Native's com.facebook.react.ReactActivity (the host's, not this app's code).
// The real one starts the JS bridge, which needs native libraries no JVM here loads. This one does
// the host's part that the app's native side sees: it asks the app's ReactNativeHost for its
// packages, creates their native modules with a ReactApplicationContext whose current activity it
// is, shows the component name plainly, passes activity results to the context's listeners and
// tears the modules down when it is destroyed.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends Activity {

    private ReactApplicationContext mReactContext;

    protected String getMainComponentName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactNativeHost host = ((ReactApplication) getApplication()).getReactNativeHost();
        mReactContext = new ReactApplicationContext(getApplication());
        mReactContext.setCurrentActivity(this);
        for (ReactPackage reactPackage : host.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                mReactContext.registerNativeModule(module);
            }
        }
        TextView view = new TextView(this);
        view.setText(getMainComponentName());
        setContentView(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mReactContext.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        mReactContext.setCurrentActivity(null);
        mReactContext.destroy();
        super.onDestroy();
    }

    /**
     * The context the native modules were created with; the JS side reaches them through it.
     */
    public ReactApplicationContext getReactContext() {
        return mReactContext;
    }
}
