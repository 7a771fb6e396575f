/*
 * Gives JavaScript a one-shot device location lookup. getLocate first checks that system location
 * is on and that a location permission is held, then starts updates from the best enabled
 * provider. The first fix is reverse-geocoded into province, city and district, packed as JSON and
 * pushed to JavaScript, and updates then stop. Every outcome, including failure, denied permission
 * and a declined service dialog, goes out on the same locationReminder event and differs only in
 * its name value. When the user returns from a settings screen, the activity result runs the
 * checks again and retries the lookup.
 */
package com.soltador.loc;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationModuls extends ReactContextBaseJavaModule {
    public static final String TAG = "LocationModules";
    /**
     * Created once in the constructor and reused for every request, so removeUpdates always
     * removes the same instance that was registered.
     */
    private LocationListener mLocationListener;

    /**
     * Keeps the last service prompt so that the settings result handler can close it once location
     * is on.
     */
    private AlertDialog dialogOpenLocationService;

    private ReactApplicationContext mReactContext;
    /**
     * 打开定位服务 requestCode
     */
    private static final int REQ_CODE_OPEN_LOCATION_SERVICE = 0x1000;
    /**
     * 打开定位权限 requestCode
     */
    private static final int REQ_CODE_OPEN_LOCATION_PERMISSION = 0x1001;

    /**
     * Returning true lets this module replace an already registered module of the same name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string.
        return "LocationModuls";
    }


    public LocationModuls(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        // Acts only on the first fix: it reports the location and then removes itself, so each
        // getLocate call yields at most one success event. The other callbacks only log.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged: -> " + location.toString());
                // 返回定位信息
                sendLocationSuccess(location);
                // 停止监听
                stopObserveLocation();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

                Log.i(TAG, "location onStatusChanged: ");
            }

            @Override
            public void onProviderEnabled(String provider) {

                Log.i(TAG, "location onProviderEnabled: ");
            }

            @Override
            public void onProviderDisabled(String provider) {

                Log.i(TAG, "location onProviderDisabled: ");
            }
        };

        // mActivityEventListener is set by a field initializer, which runs before this constructor
        // body even though it is declared further down.
        mReactContext.addActivityEventListener(mActivityEventListener);

    }


    @Override
    public void onCatalystInstanceDestroy() {
        // Cancels any pending request when the React instance is torn down.
        stopObserveLocation();
    }

    private void stopObserveLocation() {
        LocationManager locationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
        // Called both after a fix and on teardown; removing a listener that has no active request
        // is a no-op.
        if (locationManager != null && mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
        }
    }





    /**
     * The order of checks matters: with location off, the dialog is shown even if permission is
     * also missing, and permission is checked only once the service is on.
     */
    @ReactMethod
    public void getLocate(){

        // 先检查是否开启定位服务
        if (!isLocationEnabled()) {

            showOpenLocationServiceDialog();
            // No event is sent here; the dialog buttons and the settings result decide what
            // follows.
            return;
        }

        // 检查定位权限
        if (checkPermission()) {
            // 获取位置
            getLocation();
        } else {
            // Permission is not requested here; JavaScript can call setLocationAuth to open the
            // app's settings page.
            sendLocationPermissionDenied();
        }

    }





    /**
     * getLocate checks for a granted permission before calling this, which is why the lint warning
     * is suppressed.
     */
    @SuppressLint("MissingPermission")
    private void getLocation() {
        // 获取位置管理器
        LocationManager locationManager = (LocationManager) mReactContext.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // 获取位置提供器，GPS或是NetWork
            List<String> providers = locationManager.getProviders(true);
            String locationProvider;
            // Only enabled providers are listed. GPS wins when both are on. Updates use zero
            // minimum time and distance so the first fix arrives as soon as possible, and the
            // listener then cancels them.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                //如果是GPS
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                //如果是Network
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                // Failure text reaches JavaScript as errorMsg inside the data JSON.
                sendLocationFailed("没有可用的位置提供器");
                return;
            }

            //获取Location
            locationManager.requestLocationUpdates(locationProvider, 0, 0, mLocationListener);
        } else {
            sendLocationFailed("未获取到定位服务");
        }
    }

    /**
     * 定位成功
     *
     * @param location
     */
    private void sendLocationSuccess(Location location) {
        // Every value is a string; the coordinates are turned into text by concatenation, so
        // 31.2304 becomes "31.2304".
        Map<String, String> locationAddress = new HashMap<>();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        locationAddress.put("lat", latitude + "");
        locationAddress.put("lon", longitude + "");
        Log.i(TAG, "locationSuccess: latitude -> " + latitude);
        Log.i(TAG, "locationSuccess: longitude -> " + longitude);
        //解析定位结果
        String result = "";
        Geocoder geocoder = new Geocoder(mReactContext, Locale.getDefault());
        try {
            // Asks for the best match only. This call does blocking I/O on the thread that
            // delivers the location callback.
            List<Address> addList = geocoder.getFromLocation(latitude, longitude, 1);
            // With no match, or after an IOException, the pro, city and dis keys are left out and
            // only lat and lon are sent.
            if (addList != null && addList.size() > 0) {
                Address address = addList.get(0);
                // Admin area, locality and sub-locality become pro, city and dis. Any of them may
                // be null and is then sent as an empty string.
                String province = address.getAdminArea();
                String city = address.getLocality();
                String district = address.getSubLocality();
                // 设置location
                if (province != null) {
                    locationAddress.put("pro", province + "");
                } else {
                    locationAddress.put("pro", "");
                }
                if (city != null) {
                    locationAddress.put("city", city + "");
                } else {
                    locationAddress.put("city", "");
                }
                if (district != null) {
                    locationAddress.put("dis", district + "");
                } else {
                    locationAddress.put("dis", "");
                }
            } else {
                Log.w(TAG, "locationSuccess: -> address list <= 0!");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Produces one JSON string such as
        // {"lat":"31.2","lon":"121.5","pro":"","city":"","dis":""}. Key order follows the HashMap
        // and is not fixed.
        result = new Gson().toJson(locationAddress);
        Log.i(TAG, "locationSuccess: address -> " + result);

        // 发送定位信息给RN
        WritableMap writableMap = Arguments.createMap();
        // JavaScript gets the JSON as a string under data and has to parse it itself.
        writableMap.putString("data", result);
        writableMap.putString("name", "定位信息");

        sendEvent(writableMap);
    }

    /**
     * 发送定位失败的消息
     *
     * @param errorMsg
     */
    private void sendLocationFailed(String errorMsg) {
        Log.e(TAG, "sendLocationFailed: -> " + errorMsg);
        // 创建Event
        WritableMap writableMap = Arguments.createMap();
        // Same shape as success: name marks the outcome and data holds JSON, here
        // {"errorMsg":"..."}.
        writableMap.putString("name", "定位失败");
        // 错误信息
        Map<String, String> responseMap = new HashMap<>();
        responseMap.put("errorMsg", errorMsg);
        // data键
        writableMap.putString("data", new Gson().toJson(responseMap));

        sendEvent(writableMap);
    }

    /**
     * 发送 位置权限被拒绝的消息
     */
    private void sendLocationPermissionDenied() {
        // Carries only a name and no data key.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("name", "定位权限未开启");
        sendEvent(writableMap);
    }

    /**
     * 发送 定位服务未开启的消息
     */
    private void sendLocationServiceClosed() {
        // Sent only when the user declines in the service dialog.
        WritableMap writableMap = Arguments.createMap();
        writableMap.putString("name", "android定位服务未开启");
        sendEvent(writableMap);
    }


    /**
     * Opens this app's page in system settings. The result comes back to mActivityEventListener
     * under REQ_CODE_OPEN_LOCATION_PERMISSION, which retries the lookup.
     */
    @ReactMethod
    public void setLocationAuth(){
        // 设置位置权限
        Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        i.setData(Uri.parse("package:" + mReactContext.getPackageName()));
        mReactContext.startActivityForResult(i, REQ_CODE_OPEN_LOCATION_PERMISSION, null);
    }


    /**
     * 打开Gps地理位置服务
     */
    private void openLocationService() {
        // The result is handled under REQ_CODE_OPEN_LOCATION_SERVICE.
        Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mReactContext.startActivityForResult(i, REQ_CODE_OPEN_LOCATION_SERVICE, null);
    }

    /**
     * 显示dialog提示开启GPS地理位置服务
     */
    private void showOpenLocationServiceDialog() {
        // Uses the current activity, because a dialog needs an activity window. It cannot be
        // cancelled, so the user has to pick one of the two buttons.
        dialogOpenLocationService = new AlertDialog.Builder(getCurrentActivity())
                .setCancelable(false)
                .setTitle("定位服务未开启")
                .setMessage("我们需要知道您的位置才能提供更好的服务，以便于能够准确获得你的位置信息")

                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    // This is the positive button, yet it declines: it closes the dialog and
                    // reports that the service is off.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        sendLocationServiceClosed();
                    }
                })

                .setNegativeButton("设置", new DialogInterface.OnClickListener() {

                    // Opens location settings. When the user comes back, the service is checked
                    // again, and the dialog reappears if location is still off.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openLocationService();
                    }
                })

                .show();
    }

    private void dismissOpenLocationServiceDialog() {
        if (dialogOpenLocationService != null) {
            dialogOpenLocationService.dismiss();
        }
    }

    /**
     * RN通信
     *
     * @param params
     */
    private void sendEvent(@Nullable WritableMap params) {
        // Every result uses this one event name, so listeners branch on the name field.
        mReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("locationReminder", params);   //locationReminder触发前端事件的名称
    }

    /**
     * 检查定位权限
     *
     * @return
     */
    private boolean checkPermission() {
        // Either fine or coarse permission is enough to go on.
        return (ActivityCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(mReactContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 是否开启位置服务。(Locate Service)
     *
     * @return
     */
    private boolean isLocationEnabled() {
        // From KitKat on, the location mode setting is read. Any mode other than off counts as
        // enabled, and a missing setting counts as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(mReactContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Before KitKat, the allowed providers come as a comma-separated list; null or empty
            // means none is on.
            String locationProviders = Settings.Secure.getString(mReactContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }



    /**
     * Results for every request code arrive here. resultCode is ignored, and the current state is
     * checked again instead.
     */
    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            super.onActivityResult(activity, requestCode, resultCode, data);
            switch (requestCode) {
                // 打开系统定位服务回调
                case REQ_CODE_OPEN_LOCATION_SERVICE:
                    // If location is now on, the prompt is closed and the whole lookup runs again,
                    // including the permission check. If it is still off, the dialog is shown
                    // again, so the prompt keeps coming back until location is on or the user
                    // declines.
                    if (isLocationEnabled()) {
                        // 关闭对应dialog
                        dismissOpenLocationServiceDialog();

                        getLocate();
                    } else {
                        showOpenLocationServiceDialog();
                    }
                    break;

                // 打开应用定位权限回调
                case REQ_CODE_OPEN_LOCATION_PERMISSION:
                    // Goes through getLocate so that the service check also runs again.
                    if (checkPermission()) {
                        // 获取位置
                        getLocate();
                    } else {
                        sendLocationPermissionDenied();
                    }
                    break;

                default:
                    // Other request codes are only logged.
                    Log.i(TAG, "onActivityResult: requestCode -> " + requestCode);
                    break;
            }
        }
    };
}
