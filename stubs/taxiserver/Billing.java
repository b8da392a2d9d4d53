// Stand-in for the billing service (card payment and card binding) behind the taxi web API server.
// It always answers "not paid" and "not bound"; only a test's own call to setAnswers may change that.
package taxiserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lime.taxi.taxiclient.webAPIv2.CardBindInfo;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegCardResult;
import lime.taxi.taxiclient.webAPIv2.ParamRespRegisterCard;
import lime.taxi.taxiclient.webAPIv2.ParamRespSucces;

public class Billing {
    private static volatile boolean answerPaid;
    private static volatile boolean answerBound;

    private final Map<String, String> registrations = new HashMap<>();        // orderRefId -> phone
    private final Map<String, List<CardBindInfo>> bindings = new HashMap<>(); // phone -> bound cards
    private int counter;

    /** For tests only: make payments answer paid and card registrations answer bound. */
    public static void setAnswers(boolean paid, boolean bound) {
        answerPaid = paid;
        answerBound = bound;
    }

    ParamRespSucces confirmPayment(String tranId) {
        return answerPaid
                ? new ParamRespSucces(true, "Payment " + tranId + " received")
                : new ParamRespSucces(false, "Payment not received");
    }

    List<CardBindInfo> getCardBinds(String phone) {
        List<CardBindInfo> list = bindings.get(phone);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    ParamRespRegisterCard startCardRegistration(String phone, String baseUrl) {
        String ref = "CB" + (++counter);
        registrations.put(ref, phone);
        return new ParamRespRegisterCard(ref, baseUrl + "billing/" + ref);
    }

    ParamRespRegCardResult registerCard(JsonObject req) {
        JsonObject params = req.has("params") && req.get("params").isJsonObject() ? req.getAsJsonObject("params") : null;
        String ref = params != null && params.has("orderRefId") ? params.get("orderRefId").getAsString() : null;
        String phone = ref == null ? null : registrations.get(ref);
        if (phone == null) {
            return new ParamRespRegCardResult(false, "Unknown card registration", null);
        }
        if (!answerBound) {
            return new ParamRespRegCardResult(false, "The card was not bound", null);
        }
        String pan = req.has("pan") ? req.get("pan").getAsString() : "";
        String masked = "**** " + pan.substring(Math.max(0, pan.length() - 4));
        bindings.computeIfAbsent(phone, p -> new ArrayList<>()).add(new CardBindInfo("BIND-" + ref, masked));
        registrations.remove(ref);
        return new ParamRespRegCardResult(true, "The card is bound", null);
    }
}
