/*
 * Reads the stored agreement record and sends its version from a new plain thread. On a successful
 * response it stores a record marked agreed with the same version. A missing record sends nothing,
 * and a failed or empty response leaves the record as it was.
 */
package lime.taxi.key.lib.ngui;

import lime.taxi.key.lib.comm.ClientAgreeLicense;
import lime.taxi.key.lib.dao.Settings;
import lime.taxi.key.lib.service.Session;
import lime.taxi.key.lib.service.tasks.AgreeLicenseTask;

/**
 * Sends the acceptance of the agreement version stored in Settings to the server in the
 * background; on success the stored record is marked agreed.
 */
public final class AgreeLicenseSendCall {
    private AgreeLicenseSendCall() {
    }

    public static void send() {
        final Settings settings = Session.getInstance().getSettings();
        final ClientAgreeLicense license = settings.getClientAgreedLicense();
        if (license == null)
            return;
        new Thread(() -> {
            AgreeLicenseTask task = new AgreeLicenseTask(license.getAgreementVer());
            task.run();
            if (task.response != null && task.response.isSuccess())
                settings.setClientAgreedLicense(new ClientAgreeLicense(true, license.getAgreementVer()));
        }).start();
    }
}
