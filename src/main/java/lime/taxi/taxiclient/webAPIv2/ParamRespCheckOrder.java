/*
 * Holds the reply to an order check, made before placing the order. A reply built by the no-arg
 * constructor starts with both lists empty. The three-argument constructor stores whatever lists
 * and estimate it is given, so getters can return null if null was passed.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.util.ArrayList;
import java.util.List;

/** Answer of the order check: the estimate, the cars near the pickup and the usable coupons. */
public class ParamRespCheckOrder {
    private List<AutoInfo> nearestAutos = new ArrayList<>();
    private EstimCostInfo estimCostInfo;
    private List<CouponInfo> coupons = new ArrayList<>();

    public ParamRespCheckOrder() {
    }

    public ParamRespCheckOrder(List<AutoInfo> nearestAutos, EstimCostInfo estimCostInfo, List<CouponInfo> coupons) {
        this.nearestAutos = nearestAutos;
        this.estimCostInfo = estimCostInfo;
        this.coupons = coupons;
    }

    public List<AutoInfo> getNearestAutos() {
        return nearestAutos;
    }

    public EstimCostInfo getEstimCostInfo() {
        return estimCostInfo;
    }

    public List<CouponInfo> getCoupons() {
        return coupons;
    }
}
