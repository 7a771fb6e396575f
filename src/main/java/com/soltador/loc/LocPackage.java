/*
 * Registers the location native module with React Native and exports no views. Each call to
 * createNativeModules adds a new LocationModuls, bound to the given context, to the list it
 * returns.
 */
package com.soltador.loc;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocPackage implements ReactPackage{


    List<NativeModule> modules = new ArrayList<>();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        modules.add(new LocationModuls(reactApplicationContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        // No native UI components are exported.
        return Collections.emptyList();
    }
}
