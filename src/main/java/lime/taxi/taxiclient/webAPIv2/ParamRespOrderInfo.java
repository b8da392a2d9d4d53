/*
 * Holds one order as the server reports it: reference id, numeric state with its display text,
 * cancel reason, cost estimate, creation time, the predvar flag, addresses and the assigned car.
 * Unlike the request classes it has a setter for every field, so an instance can be built or
 * updated piece by piece. setAddressList stores the given list object itself, so later changes to
 * that list show through getAddressList.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.ArrayList;
import java.util.List;

/**
 * An order as the server reports it. States: 1 searching for a car, 2 car offered, 3 car arriving,
 * 4 in progress, 5 done, 6 cancelled, 8 pre-order booked, 71 not restored.
 */
public class ParamRespOrderInfo {
    /**
     * Named values for state; getState can also return other server codes, such as 8 or 71 from
     * the class doc, which have no constant and must be compared by number.
     */
    public static final int STATE_SEARCHING = 1;
    public static final int STATE_CAR_OFFERED = 2;
    public static final int STATE_CAR_ARRIVING = 3;
    public static final int STATE_IN_PROGRESS = 4;
    public static final int STATE_DONE = 5;
    public static final int STATE_CANCELLED = 6;

    private String refId;
    private int state;
    private String stateText;
    private String cancel_reason;
    private EstimCostInfo estimCostInfo;
    private long createtime;
    private boolean predvar;
    /**
     * Starts empty, so getAddressList returns null only after setAddressList(null).
     */
    private List<ShortAddressInfo> addressList = new ArrayList<>();
    private AutoInfo autoInfo;

    public ParamRespOrderInfo() {
    }

    public String getRefId() {
        return refId;
    }

    public void setRefId(String refId) {
        this.refId = refId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** The status as text to show. */
    public String getStateText() {
        return stateText;
    }

    public void setStateText(String stateText) {
        this.stateText = stateText;
    }

    public String getCancel_reason() {
        return cancel_reason;
    }

    public void setCancel_reason(String cancel_reason) {
        this.cancel_reason = cancel_reason;
    }

    public EstimCostInfo getEstimCostInfo() {
        return estimCostInfo;
    }

    public void setEstimCostInfo(EstimCostInfo estimCostInfo) {
        this.estimCostInfo = estimCostInfo;
    }

    /** Creation time, ms since the epoch. */
    public long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(long createtime) {
        this.createtime = createtime;
    }

    public boolean getPredvar() {
        return predvar;
    }

    public void setPredvar(boolean predvar) {
        this.predvar = predvar;
    }

    public List<ShortAddressInfo> getAddressList() {
        return addressList;
    }

    public void setAddressList(List<ShortAddressInfo> addressList) {
        this.addressList = addressList;
    }

    /** The car serving the order (null while searching). */
    public AutoInfo getAutoInfo() {
        return autoInfo;
    }

    public void setAutoInfo(AutoInfo autoInfo) {
        this.autoInfo = autoInfo;
    }
}
