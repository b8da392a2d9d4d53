/*
 * A Runnable that hands the earlier card-registration parameters and the raw card fields (number,
 * expiry month and year, CVV) to the server's registerCard call; the caller reads result after
 * run.
 */
package lime.taxi.key.lib.service.tasks;

import lime.taxi.key.lib.service.Session;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegCardResult;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;

/**
 * Sends the card data to the billing to bind the card; result stays null when the server cannot be
 * reached.
 */
public class RegisterCardRequest implements Runnable {
    /**
     * params is passed to registerCard unchanged, and this class neither reads nor checks any of
     * the card fields.
     */
    private final ParamRespRegisterCard params;
    private final String pan;
    private final String month;
    private final String year;
    private final String cvv;
    public ParamRespRegCardResult result;

    public RegisterCardRequest(ParamRespRegisterCard params, String pan, String month, String year, String cvv) {
        this.params = params;
        this.pan = pan;
        this.month = month;
        this.year = year;
        this.cvv = cvv;
    }

    @Override
    public void run() {
        result = Session.getInstance().getApi().registerCard(params, pan, month, year, cvv);
    }
}
