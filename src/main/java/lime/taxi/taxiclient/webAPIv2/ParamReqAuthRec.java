/*
 * Carries who is calling on requests: the phone and the auth key from registration, the caller's
 * district, and the device and app build. It has no setters, so the values come from the all-args
 * constructor or from reflective JSON mapping into the no-arg one. ParamReqUpdateUserPrefs wraps
 * one so the server knows whose profile changes.
 */
package lime.taxi.taxiclient.webAPIv2;

/** Who calls: phone, auth key from registration, district and device data. */
public class ParamReqAuthRec {
    private String phone;
    private String authKey;
    private int districtIdx;
    private String deviceid;
    private String deviceModel;
    private String osVersion;
    private String appVersion;

    public ParamReqAuthRec() {
    }

    public ParamReqAuthRec(String phone, String authKey, int districtIdx, String deviceid, String deviceModel,
                           String osVersion, String appVersion) {
        this.phone = phone;
        this.authKey = authKey;
        this.districtIdx = districtIdx;
        this.deviceid = deviceid;
        this.deviceModel = deviceModel;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
    }

    public String getPhone() {
        return phone;
    }

    public String getAuthKey() {
        return authKey;
    }

    public int getDistrictIdx() {
        return districtIdx;
    }

    public String getDeviceid() {
        return deviceid;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
