/*
 * Holds four referral texts as read-only fields; the class has no constructor taking values and no
 * setters.
 */
package lime.taxi.taxiclient.webAPIv2;

/** HTML texts of the referral bonus programme. */
public class BonusInfoRef {
    private String refBonusFriendInfo;
    private String refBonusInviteInfoSubj;
    private String refBonusInviteInfoBody;
    private String refBonusInviterInfo;

    /**
     * With only this constructor, a fresh instance returns null from every getter.
     */
    public BonusInfoRef() {
    }

    public String getRefBonusFriendInfo() {
        return refBonusFriendInfo;
    }

    public String getRefBonusInviteInfoSubj() {
        return refBonusInviteInfoSubj;
    }

    /** Format string with 4 %s for the invite code. */
    public String getRefBonusInviteInfoBody() {
        return refBonusInviteInfoBody;
    }

    public String getRefBonusInviterInfo() {
        return refBonusInviterInfo;
    }
}
