// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (the host's, not this
// app's code). Besides the members the app calls, it holds the host's side of the bridge: the
// registered native modules, which the JS side calls by module and method name as JS does, and
// the events emitted to JS through RCTDeviceEventEmitter, which the JS side reads.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactApplicationContext extends ContextWrapper {

    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> mNativeModules = new LinkedHashMap<>();
    private final List<Object[]> mEmittedEvents = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;

    public ReactApplicationContext(Context context) {
        super(context);
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * With no current activity this returns false and starts nothing, unlike React Native's
     * ReactContext, which asserts that the activity is non-null and so throws.
     */
    public boolean startActivityForResult(Intent intent, int code, Bundle bundle) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return false;
        }
        activity.startActivityForResult(intent, code, bundle);
        return true;
    }

    /**
     * A JS module: each call on it is an event for the JS side, kept as its arguments.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        mEmittedEvents.add(args);
                        return null;
                    }
                }));
    }

    public void registerNativeModule(NativeModule module) {
        NativeModule existing = mNativeModules.get(module.getName());
        if (existing != null && !module.canOverrideExistingModule()) {
            throw new IllegalStateException("Native module " + module.getName() + " tried to override " + existing);
        }
        mNativeModules.put(module.getName(), module);
    }

    public List<String> getNativeModuleNames() {
        return new ArrayList<>(mNativeModules.keySet());
    }

    /**
     * The JS side: NativeModules[moduleName][methodName](args); a value only from a synchronous method.
     */
    public Object callNativeMethod(String moduleName, String methodName, Object... args) throws Exception {
        // Unlike React Native, which queues a non-synchronous @ReactMethod call on its
        // native-modules thread, this invokes the method at once on the caller's thread, so its
        // effects are finished when the call returns; an exception the method throws reaches the
        // caller unwrapped.
        NativeModule module = mNativeModules.get(moduleName);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + moduleName);
        }
        for (Class<?> type = module.getClass(); type != null; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)) {
                    method.setAccessible(true);
                    try {
                        Object result = method.invoke(module, args);
                        return method.getAnnotation(ReactMethod.class).isBlockingSynchronousMethod() ? result : null;
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof Error) {
                            throw (Error) e.getCause();
                        }
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new IllegalArgumentException(moduleName + " has no @ReactMethod " + methodName);
    }

    /**
     * The host tearing the instance down.
     */
    public void destroy() {
        for (NativeModule module : mNativeModules.values()) {
            module.onCatalystInstanceDestroy();
        }
    }

    /**
     * What the JS side has received through RCTDeviceEventEmitter.emit: {eventName, data} each.
     */
    public List<Object[]> getEmittedEvents() {
        return mEmittedEvents;
    }
}
