/*
 * Holds a district's client configuration as the server sends it: district and client data, which
 * payment kinds are on (bonus, coupon, card), extra menu pages, the tariff page, accepted country
 * codes, the user agreement's version and link, the PIN length, the taxi phone and whether
 * addresses need a comment. Only districtInfo and clientInfo have setters. Every other field keeps
 * its default (false, 0, null or an empty list) unless it is filled reflectively, so a config
 * built in code without JSON reports every option as off.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.ArrayList;
import java.util.List;

/** The client config of a district. */
public class ParamRespConfig {
    private DistrictInfo districtInfo;
    private ClientInfo clientInfo;
    private BonusInfoRef bonusInfoRef;
    private boolean bonusEnabled;
    private boolean couponEnabled;
    private boolean requiredBonusPay;
    /**
     * Null when the district does not take card payment; PayByCardInfo has no fields, so its
     * presence alone is the signal.
     */
    private PayByCardInfo payByCardInfo;
    private List<UrlAddInfo> urlAddInfoList = new ArrayList<>();
    private String url_abouttarrifs;
    private List<String> countryISOList = new ArrayList<>();
    private int userAgreementVer;
    private String userAgreementUrl;
    private int pinCodeLength;
    private String taxiphone;
    /**
     * When true, picking an address from search adds a comment step before the pickup is set, as
     * AddressSearchTest's district 2 case checks.
     */
    private boolean needRequestCommentToAddress;

    public ParamRespConfig() {
    }

    public DistrictInfo getDistrictInfo() {
        return districtInfo;
    }

    public void setDistrictInfo(DistrictInfo districtInfo) {
        this.districtInfo = districtInfo;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public BonusInfoRef getBonusInfoRef() {
        return bonusInfoRef;
    }

    public boolean isBonusEnabled() {
        return bonusEnabled;
    }

    public boolean isCouponEnabled() {
        return couponEnabled;
    }

    public boolean isRequiredBonusPay() {
        return requiredBonusPay;
    }

    public PayByCardInfo getPayByCardInfo() {
        return payByCardInfo;
    }

    public List<UrlAddInfo> getUrlAddInfoList() {
        return urlAddInfoList;
    }

    public String getUrl_abouttarrifs() {
        return url_abouttarrifs;
    }

    public List<String> getCountryISOList() {
        return countryISOList;
    }

    public int getUserAgreementVer() {
        return userAgreementVer;
    }

    public String getUserAgreementUrl() {
        return userAgreementUrl;
    }

    public int getPinCodeLength() {
        return pinCodeLength;
    }

    public String getTaxiphone() {
        return taxiphone;
    }

    public boolean isNeedRequestCommentToAddress() {
        return needRequestCommentToAddress;
    }
}
