/*
 * Exposes one JavaScript action that fetches a single location fix through the AMap location SDK.
 * execute stores the caller's CallbackContext, then either locates at once or asks for location
 * permissions, in which case onRequestPermissionResult resumes the request. locate registers a
 * listener that answers the stored callback once and then stops the client. A successful fix
 * becomes a JSON object of coordinates and address parts, and it is also appended as a timestamped
 * line to an app-private log file.
 */
package com.melnevik.plugin.plugin;

import android.Manifest;
import android.content.pm.PackageManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GaodePlugin extends CordovaPlugin {
    static final String ACTION_GET_LOCATION_INFO = "get_location_info";

    //声明AMapLocationClient类对象
    public AMapLocationClient mLocationClient = null;
    public Gson gson = new Gson();
    /**
     * Callback of the most recent get_location_info call. A second call before the first fix
     * arrives replaces it, so only the newer caller is answered.
     */
    CallbackContext callbackContext;
    /**
     * Used only for the prefix of the log lines written after a successful fix.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH时mm分ss秒");

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // One client is created per plugin instance and reused by every locate call.
        mLocationClient = new AMapLocationClient(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean ret = true;

        if (ACTION_GET_LOCATION_INFO.equals(action)) {
            this.callbackContext = callbackContext;
            if (cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
                locate();
            } else {
                // Both permissions are requested under code 1111, and the answer comes back in
                // onRequestPermissionResult.
                cordova.requestPermissions(this, 1111, new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                });
            }
        } else {
            ret = false;
        }

        return ret;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // 处理权限请求
        for (int r : grantResults) {
            // Any single denial fails the request with code -1. If grantResults is empty, the loop
            // is skipped and locating starts anyway.
            if (r == PackageManager.PERMISSION_DENIED) {
                // 任一权限被拒绝则返回错误
                callbackContext.error(getErrResult(-1, "获取定位权限失败"));
                return;
            }
        }

        locate();
    }

    /**
     * Each call replaces the listener before starting the client, so only the latest listener
     * answers. The listener stops the client after its first callback, which makes every call a
     * single fix.
     */
    void locate() {
        //设置定位回调监听
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // A null location sends nothing back, but the client is still stopped below.
                if (aMapLocation != null) {
                    if (aMapLocation.getErrorCode() == 0) {
                        //可在其中解析amapLocation获取相应内容。
                        Position position = new Position();
                        position.coords = new Coords();
                        //Latitude：纬度
                        position.coords.latitude = aMapLocation.getLatitude();
                        //Longitude：经度
                        position.coords.longitude = aMapLocation.getLongitude();
                        //Accuracy：定位精度
                        position.coords.accuracy = aMapLocation.getAccuracy();
                        //Altitude：海拔，无海拔信息返回0
                        position.coords.altitude = aMapLocation.getAltitude();
                        //Bearing：方向角
                        position.coords.heading = aMapLocation.getBearing();
                        //Speed：速度，m/s
                        position.coords.speed = aMapLocation.getSpeed();

                        position.address = aMapLocation.getAddress();

                        position.province = aMapLocation.getProvince();

                        position.city = aMapLocation.getCity();

                        position.cityCode = aMapLocation.getCityCode();

                        position.country = aMapLocation.getCountry();

                        position.district = aMapLocation.getDistrict();
                        //Timestamp：时间戳，单位：秒（s）
                        position.timestamp = System.currentTimeMillis() / 1000L;


                        // The timestamp set above is in seconds, so 1500 ms becomes 1. Gson builds
                        // the JSON and it is reparsed into a JSONObject, so success sends an
                        // object rather than a string. The log write comes after success, so a
                        // file error is only printed and does not change the reply.
                        try {
                            JSONObject obj = new JSONObject(gson.toJson(position));
                            callbackContext.success(obj);
                            String s = dateFormat.format(new Date()) + " " + gson.toJson(position) + "\n";
                            appendToFile("locate-log", s);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Only a failure to build the JSONObject produces an error reply here,
                            // with code -1.
                            callbackContext.error(getErrResult(-1, "数据错误,请联系客服"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A non-zero SDK error code and its message are passed through unchanged.
                        callbackContext.error(getErrResult(aMapLocation.getErrorCode(), aMapLocation.getErrorInfo()));
                    }
                }
                // Runs for success, failure and null alike.
                mLocationClient.stopLocation();
            }
        });
        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * Builds the object with code and message keys that every error reply uses.
     */
    JSONObject getErrResult(int code, String errMsg) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("code", code);
            obj.put("message", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }

    /**
     * Opens the file in append mode inside the app's internal files directory, creating it on
     * first use, and writes the text in the platform default charset. The stream is closed even if
     * the write fails.
     */
    void appendToFile(String filename, String content) throws Exception {
        File file = new File(cordova.getActivity().getFilesDir(), filename);
        FileOutputStream out = new FileOutputStream(file, true);
        try {
            out.write(content.getBytes());
        } finally {
            out.close();
        }
    }

    /**
     * Gson turns these field names into the keys under coords; heading holds the SDK bearing.
     */
    public static class Coords {
        public double latitude;//纬度
        public double longitude;//经度
        public float accuracy;//精度
        public double altitude;//海拔
        public float heading;//方向角
        public float speed;//速度
    }

    /**
     * Top-level object sent to the success callback; coords holds the numeric values and the
     * string fields come straight from the SDK.
     */
    public static class Position {
        public Coords coords;
        public long timestamp;
        public String address;
        public String province;
        public String city;
        public String cityCode;
        public String country;
        public String district;
    }
}
