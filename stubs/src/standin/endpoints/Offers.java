package standin.endpoints;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import standin.Endpoint;
import standin.StandInServer;
import standin.TopicStore;

/**
 * Stand-in backend (not the app's code): /offersapi/* (membersmenumodule.Navigator). The offers
 * are the records of the stand-in topic #OFFERS# (data/topics), each with its product id in OI and
 * its status in ST (1 active, 2 paused, 3 complete, 4 expired; the app's SubscriptionStatus2):
 * - GET list/v2: the full load of #OFFERS# as it stands now ("F|..."); inplayofferterms/ the same
 *   for #IPOFFERS# (404 when the stand-in has none);
 * - GET claim/?productid: that offer becomes active; switch/?productid: it becomes active and the
 *   other active offers are paused; hide/?productid: it leaves the list (hide/?type=RAF: the
 *   refer-a-friend cards, page type UB 8, leave it). Each answers {"ProductId", "Status"}, or 404
 *   for an unknown product id.
 */
public class Offers implements Endpoint {
    private static final String OFFERS = "#OFFERS#";

    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        String action = request.path.substring("/offersapi/".length()).replaceAll("/+$", "");
        TopicStore topics = server.topics();
        if (action.equals("list/v2") || action.equals("inplayofferterms")) {
            String snapshot = topics.snapshot(action.equals("list/v2") ? OFFERS : "#IPOFFERS#");
            return snapshot == null ? Response.status(404, "No offers") : Response.text(200, "text/plain; charset=utf-8", snapshot);
        }
        String productId = request.query.get("productid");
        List<TopicStore.Record> records = topics.records(OFFERS);
        if (action.equals("hide") && "RAF".equals(request.query.get("type")) && records != null) {
            for (TopicStore.Record record : new java.util.ArrayList<>(records)) {
                if ("8".equals(record.attributes.get("UB"))) topics.delete(OFFERS, record.id());
            }
            return Response.json("{\"Type\":\"RAF\",\"Status\":\"hidden\"}");
        }
        TopicStore.Record offer = null;
        if (records != null) {
            for (TopicStore.Record record : records) {
                if (productId != null && productId.equals(record.attributes.get("OI"))) offer = record;
            }
        }
        if (offer == null) return Response.status(404, "No offer " + productId);
        switch (action) {
            case "claim":
                topics.update(OFFERS, offer.id(), status("1"));
                break;
            case "switch":
                for (TopicStore.Record record : records) {
                    if (record != offer && "1".equals(record.attributes.get("ST"))) topics.update(OFFERS, record.id(), status("2"));
                }
                topics.update(OFFERS, offer.id(), status("1"));
                break;
            case "hide":
                topics.delete(OFFERS, offer.id());
                return Response.json("{\"ProductId\":\"" + productId + "\",\"Status\":\"hidden\"}");
            default:
                return Response.status(404, "No action " + action);
        }
        return Response.json("{\"ProductId\":\"" + productId + "\",\"Status\":\"" + offer.attributes.get("ST") + "\"}");
    }

    private static Map<String, String> status(String value) {
        Map<String, String> changes = new LinkedHashMap<>();
        changes.put("ST", value);
        return changes;
    }
}
