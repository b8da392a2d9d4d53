/*
 * A Runnable that registers promoCode for the current auth record and stores the server reply in
 * response. run never leaves response null, so callers can read it without a null check.
 */
package lime.taxi.key.lib.service.tasks;

import lime.taxi.key.id181.R;
import lime.taxi.key.lib.ngui.ClientApplication;
import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

/**
 * Registers a promo code on the server for the signed-in user; when the server cannot be reached
 * the response is a failure with the common error text.
 */
public class PromoCodeTask implements Runnable {
    public final String promoCode;
    public ParamRespSucces response;

    public PromoCodeTask(String promoCode) {
        this.promoCode = promoCode;
    }

    @Override
    public void run() {
        Session session = Session.getInstance();
        response = session.getApi().registerPromoCode(session.getSettings().getAuthRec(), promoCode);
        // The substitute is built here rather than by the server, so its text comes from the app's
        // string resources.
        if (response == null)
            response = new ParamRespSucces(false, ClientApplication.getInstance().getString(R.string.app_error_common));
    }
}
