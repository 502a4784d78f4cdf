package standin.endpoints;

import standin.Endpoint;
import standin.StandInServer;

/**
 * Stand-in backend (not the app's code): the pull endpoint of gen6.data.PullDataProcessor
 * (FeatureConfig.apiLocation, GET ?lid=&zid=&pd=<topic>&cid=...). Answers the full load of the
 * topic named by pd from data/topics ("F|..."), or 404 when the stand-in has no such topic.
 */
public class PullTopic implements Endpoint {
    @Override
    public Response handle(Request request, StandInServer server) throws Exception {
        String topic = request.query.get("pd");
        if (topic == null || topic.isEmpty()) return Response.status(400, "pd missing");
        String snapshot = server.topics().snapshot(topic);
        if (snapshot == null) return Response.status(404, "No topic " + topic);
        return Response.text(200, "text/plain; charset=utf-8", snapshot);
    }
}
