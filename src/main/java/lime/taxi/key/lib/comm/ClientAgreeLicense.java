/*
 * Holds an accepted agreement version and whether it is confirmed; fields are fixed at
 * construction, so a change means storing a new object.
 */
package lime.taxi.key.lib.comm;

/**
 * The user agreement version the user accepted; agreed becomes true once the server confirmed it.
 * Persisted by Settings.
 */
public class ClientAgreeLicense {
    private boolean agreed;
    private int agreementVer;

    public ClientAgreeLicense(boolean agreed, int agreementVer) {
        this.agreed = agreed;
        this.agreementVer = agreementVer;
    }

    public boolean isAgreed() {
        return agreed;
    }

    public int getAgreementVer() {
        return agreementVer;
    }
}
