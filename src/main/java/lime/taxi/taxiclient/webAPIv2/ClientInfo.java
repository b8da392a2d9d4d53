/*
 * A read-only pair of the user's inviter code and bonus balance, set only through the constructor;
 * the empty constructor leaves null and 0.
 */
package lime.taxi.taxiclient.webAPIv2;

/** The user's own data in the config: invite code and bonus balance. */
public class ClientInfo {
    private String refInviterCode;
    private double bonusSum;

    public ClientInfo() {
    }

    public ClientInfo(String refInviterCode, double bonusSum) {
        this.refInviterCode = refInviterCode;
        this.bonusSum = bonusSum;
    }

    public String getRefInviterCode() {
        return refInviterCode;
    }

    public double getBonusSum() {
        return bonusSum;
    }
}
