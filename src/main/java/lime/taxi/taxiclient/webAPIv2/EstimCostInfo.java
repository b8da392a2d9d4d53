/*
 * A read-only estimate for one tariff option: cost, option id and name, an optional form id,
 * whether a destination is required, and the bonus-payment details.
 */
package lime.taxi.taxiclient.webAPIv2;

/** The estimate of an order: cost and tariff option. */
public class EstimCostInfo {
    private double cost;
    private int optionid;
    private String optionname;
    /**
     * A boxed Integer, so getFormId may return null and must be checked before unboxing.
     */
    private Integer formId;
    private boolean requiredAddressTo;
    /**
     * Null after the empty constructor, like the other reference fields.
     */
    private BonusInfo bonusInfo;

    public EstimCostInfo() {
    }

    public EstimCostInfo(double cost, int optionid, String optionname, Integer formId,
                         boolean requiredAddressTo, BonusInfo bonusInfo) {
        this.cost = cost;
        this.optionid = optionid;
        this.optionname = optionname;
        this.formId = formId;
        this.requiredAddressTo = requiredAddressTo;
        this.bonusInfo = bonusInfo;
    }

    public double getCost() {
        return cost;
    }

    public int getOptionid() {
        return optionid;
    }

    public String getOptionname() {
        return optionname;
    }

    public Integer getFormId() {
        return formId;
    }

    public boolean isRequiredAddressTo() {
        return requiredAddressTo;
    }

    public BonusInfo getBonusInfo() {
        return bonusInfo;
    }
}
