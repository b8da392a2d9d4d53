/*
 * Wraps a card registration answer for the screen without failing on null. A null answer gives
 * success false and a null message. An answer with success true and a message copies both, and the
 * answer itself is kept in response.
 */
package lime.taxi.key.lib.ngui;

import lime.taxi.taxiclient.webAPIv2.ParamRespRegCardResult;

/**
 * Turns the billing's answer to a card registration into what frmCardSetupAdd shows: success, the
 * billing's message and the answer itself (null when the request did not reach the billing).
 */
public class frmCardSetupAddPresenter {

    public static class ResultRegisterCard {
        public boolean success;
        public String message;
        public ParamRespRegCardResult response;
    }

    public ResultRegisterCard handleRegisterResult(ParamRespRegCardResult result) {
        ResultRegisterCard res = new ResultRegisterCard();
        res.response = result;
        res.success = result != null && result.success;
        res.message = result != null ? result.message : null;
        return res;
    }
}
