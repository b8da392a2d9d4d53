/*
 * Read-only bonus-payment data for an estimate: a flag and two texts, set once through the
 * constructor.
 */
package lime.taxi.taxiclient.webAPIv2;

/** Whether an estimated order may be paid with bonus, with the texts to show. */
public class BonusInfo {
    private boolean bonusPayEnabled;
    private String bonusPayInfo;
    private String bonusPayErrorMsg;

    public BonusInfo() {
    }

    public BonusInfo(boolean bonusPayEnabled, String bonusPayInfo, String bonusPayErrorMsg) {
        this.bonusPayEnabled = bonusPayEnabled;
        this.bonusPayInfo = bonusPayInfo;
        this.bonusPayErrorMsg = bonusPayErrorMsg;
    }

    /**
     * The getter is named get rather than is; the empty constructor leaves the flag false and both
     * texts null.
     */
    public boolean getBonusPayEnabled() {
        return bonusPayEnabled;
    }

    public String getBonusPayInfo() {
        return bonusPayInfo;
    }

    public String getBonusPayErrorMsg() {
        return bonusPayErrorMsg;
    }
}
