// Stand-in for the records API server behind https://records-api.example, which can't be had here:
// a MockWebServer that keeps each posted reading and answers the last one for an idno.
package recordsapi;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordsApiServer extends Dispatcher implements java.io.Closeable {
    private final MockWebServer server = new MockWebServer();
    private final Map<String, JSONObject> lastReadings = new ConcurrentHashMap<>();

    public RecordsApiServer() throws IOException {
        server.setDispatcher(this);
        server.start();
    }

    /** The base URL to give the app's RECORDS_API_URL setting. */
    public String baseUrl() {
        return server.url("/").toString();
    }

    /** The last reading posted for this idno, or null. */
    public JSONObject lastReading(String idno) {
        return lastReadings.get(idno);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        try {
            if ("POST".equals(request.getMethod()) && "/Spo2/CreateSpow1".equals(url.encodedPath())) {
                JSONObject reading = new JSONObject(request.getBody().readUtf8());
                lastReadings.put(reading.getString("idno"), reading);
                return new MockResponse().setBody("{\"result\":\"ok\"}");
            }
            if ("GET".equals(request.getMethod()) && "/Spo2/GetLastData".equals(url.encodedPath())) {
                JSONObject reading = lastReadings.get(url.queryParameter("idno"));
                return reading == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(reading.toString());
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400).setBody(e.getMessage());
        }
        return new MockResponse().setResponseCode(404);
    }
}
