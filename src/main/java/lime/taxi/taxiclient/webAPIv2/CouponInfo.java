/*
 * A read-only coupon record with id, name and nominal amount, fixed at construction; Serializable.
 * The empty constructor leaves null, null and 0.
 */
package lime.taxi.taxiclient.webAPIv2;

import java.io.Serializable;

/** A discount coupon of the user. */
public class CouponInfo implements Serializable {
    private String id;
    private String name;
    private double nominal;

    public CouponInfo() {
    }

    public CouponInfo(String id, String name, double nominal) {
        this.id = id;
        this.name = name;
        this.nominal = nominal;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getNominal() {
        return nominal;
    }
}
