/*
 * Exercises the SDK's HTTP stack against GameServer: sync and Volley-backed requests, the user
 * agent, domain failover from a primary to its backup, Volley error codes, and parsing bodies into
 * typed results. setUp sets http.agent, runs initSdk to configure AppContext and HttpClientHelper
 * with one primary/backup pair, and starts GameServer with its settings written out. Async results
 * are gathered by into and waited for by await, which pumps the main looper. A finished-request
 * counter on the shared queue shows when a background domain check is done.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.DomainRecovery;
import cn.m4399.operate.HttpResponse2;
import cn.m4399.operate.ResultCallback5;
import cn.m4399.operate.provider.AppConfig2;
import result.Result;
import server.GameServer;

/** The SDK's HTTP layer against the game server's stand-in, as OperateSdk.initSdk sets it up. */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {
    /**
     * The runtime agent string, expected between the configured prefix and suffix in each
     * request's User-Agent.
     */
    static final String AGENT = "Dalvik/2.1.0 (Linux; U; Android 15)";
    GameServer server;
    /**
     * Each domain switch as prev->cur, appended by the listener given in initSdk.
     */
    final List<String> changes = new ArrayList<>();
    /**
     * Counts every finished request on the shared queue, so anHourOn can wait for a check that no
     * callback of the test sees.
     */
    final AtomicInteger finished = new AtomicInteger();
    final RequestQueue.RequestFinishedListener<Object> counter = new RequestQueue.RequestFinishedListener<Object>() {
        @Override
        public void onRequestFinished(Request<Object> request) {
            finished.incrementAndGet();
        }
    };

    @Before
    public void setUp() throws Exception {
        // Set before initSdk; the expected agent below is Prefix/1, then this value, then the
        // suffix.
        System.setProperty("http.agent", AGENT); // the Android runtime sets it
        initSdk();
        server = new GameServer();
        // The server's settings are written under the app's external files directory.
        server.writeSetting(AppContext.getContext().getExternalFilesDir(null));
        // Added to the shared queue here and removed in tearDown, so the next test's requests are
        // not counted into a finished old instance.
        HttpClientHelper.requestQueue.addRequestFinishedListener(counter);
    }

    /** What OperateSdk.initSdk does for the HTTP layer. */
    void initSdk() {
        // The two configs supply the prefix and suffix, giving "Prefix/1 Dalvik/2.1.0 (Linux; U;
        // Android 15) acmeandroid AcmeGameKit".
        AppContext.setAnimState(new AppContext.AnimState(RuntimeEnvironment.getApplication())
                .setServerConfig(new ErrorCode(0, "Prefix/1"))
                .setServerConfig(new ErrorCode("acmeandroid AcmeGameKit")));
        // One domain pair and one check URL on the primary; the listener records each switch into
        // changes.
        HttpClientHelper.init(AppContext.getContext(),
                new String[][]{{"primary-a.example", "backup-a.example"}},
                new String[]{"https://primary-a.example/resource/openapiv2/check.html"},
                RuntimeEnvironment.getApplication().getCacheDir().getPath(),
                new DomainRecovery.DomainChangeListener() {
                    @Override
                    public void onDomainChanged(String prevDomain, String curDomain) {
                        changes.add(prevDomain + "->" + curDomain);
                    }
                });
    }

    @After
    public void tearDown() {
        HttpClientHelper.requestQueue.removeRequestFinishedListener(counter);
        server.stop();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, or about 5 seconds, and runs main-looper tasks each
        // time since callbacks are posted there; it fails if done is still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static <T> Result<T> await(final List<Result<T>> box) throws InterruptedException {
        idleUntil(() -> !box.isEmpty());
        // Taking the result out leaves the box empty, so it can be awaited again.
        return box.remove(0);
    }

    /** Lets an hour pass, and the domain check that it starts finish. */
    void anHourOn() throws InterruptedException {
        final int before = finished.get();
        // Moving the looper clock an hour fires the scheduled domain check, and the counter then
        // waits for that request to finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
        idleUntil(() -> finished.get() > before);
        // The hourly check goes to the primary host even while normal requests use the backup.
        assertEquals("primary-a.example /resource/openapiv2/check.html", lastCall().host + " " + lastCall().path);
    }

    static <T> ResultCallback5<T> into(final List<Result<T>> box) {
        return new ResultCallback5<T>() {
            @Override
            public void onResult(Result<T> result) {
                box.add(result);
            }
        };
    }

    Result<Response> check(String host) throws InterruptedException {
        List<Result<Response>> box = new ArrayList<>();
        // The URL names the given host, but failover may send the request elsewhere, which
        // lastCall shows.
        HttpRequestBuilder.get().setUrl("https://" + host + "/openapiv2/check.html").executeAsync(into(box));
        return await(box);
    }

    GameServer.Call lastCall() {
        List<GameServer.Call> calls = server.calls();
        return calls.get(calls.size() - 1);
    }

    @Test
    public void syncPostReachesServerWithSdkUserAgent() {
        // executeSync returns the result on the calling thread, so no looper pumping is needed
        // here.
        Result<HttpResponse2> result = HttpRequestBuilder.post()
                .setUrl("https://stats.sdk.example/playtime/report_error.html")
                .addBodyParam("action", "net.domain_recovery")
                .addBodyParam("timestamp", "1700000000000")
                .executeSync(HttpResponse2.class);

        assertTrue(result.isSuccess());
        assertEquals(200, result.code());
        assertEquals("net.domain_recovery", result.data().getJson().optString("action"));
        GameServer.Call call = lastCall();
        assertEquals("POST stats.sdk.example /playtime/report_error.html",
                call.method + " " + call.host + " " + call.path);
        // The agent joins prefix, runtime agent and suffix with single spaces.
        assertEquals("Prefix/1 " + AGENT + " acmeandroid AcmeGameKit", call.userAgent);
    }

    @Test
    public void asyncTypedGetGoesThroughVolley() throws Exception {
        List<Result<HttpResponse2>> box = new ArrayList<>();
        // The space in "k 1" must arrive at the server decoded, and executeAsyncTyped parses the
        // body into HttpResponse2 before the callback.
        HttpRequestBuilder.get().setUrl("https://api.sdk.example/openapiv2/check.html")
                .addQueryParam("gamekey", "k 1")
                .executeAsyncTyped(HttpResponse2.class, into(box));
        Result<HttpResponse2> result = await(box);

        assertTrue(result.isSuccess());
        assertEquals("api.sdk.example", result.data().json().optString("host"));
        assertEquals("k 1", lastCall().params.get("gamekey"));
        assertEquals("Prefix/1 " + AGENT + " acmeandroid AcmeGameKit", lastCall().userAgent);
    }

    @Test
    public void failingPrimarySwitchesToBackupUntilItsCheckPasses() throws Exception {
        // With the primary down, each check fails with 186, the same code ServerError maps to
        // below.
        server.setDown("primary-a.example", true);
        for (int i = 0; i < 3; i++) {
            Result<Response> failed = check("primary-a.example");
            assertFalse(failed.isSuccess());
            assertEquals(186, failed.code());
        }
        // After three failed checks the listener has seen exactly one switch.
        assertEquals("[primary-a.example->backup-a.example]", changes.toString());

        // A request addressed to the primary now goes to the backup and succeeds.
        assertTrue(check("primary-a.example").isSuccess());
        assertEquals("backup-a.example", lastCall().host);

        // An hour on, the check of the primary still fails: the backup stays for another hour.
        anHourOn();
        check("primary-a.example");
        assertEquals("backup-a.example", lastCall().host);

        // Once the primary is back, the next hourly check restores it.
        server.setDown("primary-a.example", false);
        anHourOn();
        check("primary-a.example");
        assertEquals("primary-a.example", lastCall().host);

        // The switch is kept across a restart only while it lasts.
        initSdk();
        check("primary-a.example");
        assertEquals("primary-a.example", lastCall().host);
    }

    @Test
    public void volleyErrorsMapToNetworkCodes() {
        VolleyError[] errors = {new AuthFailureError(), new ClientError(), new NoConnectionError(),
                new NetworkError(), new ParseError(), new ServerError(), new TimeoutError(), new VolleyError()};
        // Codes follow the array order: AuthFailureError 181, ClientError 182, NoConnectionError
        // 184, NetworkError 183, ParseError 185, ServerError 186, TimeoutError 187, plain
        // VolleyError 188. NoConnectionError is a Volley subclass of NetworkError yet gets its own
        // code.
        int[] codes = {181, 182, 184, 183, 185, 186, 187, 188};
        for (int i = 0; i < errors.length; i++) {
            Result<?> result = NetworkApi.toErrorResponse(errors[i]);
            // The class name is the assertion message, so a failure names the error type.
            assertEquals(errors[i].getClass().getSimpleName(), codes[i], result.code());
            assertFalse(result.isSuccess());
        }
    }

    @Test
    public void parseResponseTakesCodeMessageAndResultFromBody() throws Exception {
        // The body's code and message replace the HTTP status 500, and data stays null.
        Result<HttpResponse2> failed = Response.parseResponse(500, new JSONObject("{\"code\":98,\"message\":\"bad\"}"), HttpResponse2.class);
        assertEquals(98, failed.code());
        assertEquals("bad", failed.message());
        assertNull(failed.data());
        // An empty body or a null one yields 188, the code of a plain VolleyError.
        assertEquals(188, Response.parseResponse(500, new JSONObject("{}"), HttpResponse2.class).code());
        assertEquals(188, Response.parseResponse(200, null, HttpResponse2.class).code());
        // A body in a charset that can't be read (a quoted name) is no JSON either.
        Response unread = new Response().setSuccess(true)
                .setHeaders(java.util.Collections.singletonMap("Content-Type", "application/json; charset=\"utf-8\""))
                .setBody("{\"code\":200}".getBytes(), 12);
        // setBody is given 12, the byte length of {"code":200}; the result is still 188, because
        // of the charset.
        assertEquals(188, unread.parse(HttpResponse2.class).code());

        // A body code of 105 with status 200 still counts as success, and the result object
        // becomes the data.
        Result<HttpResponse2> inner = Response.parseResponse(200, new JSONObject("{\"code\":105,\"result\":{\"time\":30}}"), HttpResponse2.class);
        assertTrue(inner.isSuccess());
        assertEquals(105, inner.code());
        assertEquals(30, inner.data().json().optInt("time"));
        // When result is not an object, the whole body is the data, so result is read from the
        // top-level JSON.
        Result<HttpResponse2> whole = Response.parseResponse(200, new JSONObject("{\"code\":200,\"result\":true}"), HttpResponse2.class);
        assertTrue(whole.data().json().optBoolean("result"));
    }

    @Test
    public void initConfigIsReadFromTheResultThatTheParserHandsOver() throws Exception {
        // game_key fills both gameKey and config.gameKey, forum_id fills gameConfig.forumsId, and
        // settings.action_url fills settings.actionUrl.
        AppConfig2 config = Response.parseResponse(200, new JSONObject("{\"code\":200,\"result\":{"
                + "\"game\":{\"game_key\":\"k\",\"forum_id\":7},\"settings\":{\"action_url\":\"https://a.example/s\"},"
                + "\"retry_dialog\":{\"buttons\":[{\"text\":\"Quit\",\"action\":\"kill_process\"}]}}}"), AppConfig2.class).data();
        assertEquals("k", config.gameKey);
        assertEquals("k", config.config.gameKey);
        assertEquals(7, config.gameConfig.forumsId);
        assertEquals("https://a.example/s", config.settings.actionUrl);
        // heartbeatSecs is 60 though the body has no payload, so the value comes from AppConfig2's
        // own default.
        assertEquals(60, config.payload.heartbeatSecs);
        assertEquals("kill_process", config.retryDialog.buttons[0].action);
        // Without retry_dialog, buttons stays null rather than becoming an empty array.
        assertNull(new AppConfig2().retryDialog.buttons);

        // setFuncSwitch reads switches from a parsed result: pad_verify true turns padVerify on,
        // and upgrade, absent, stays off.
        config.setFuncSwitch(Response.parseResponse(200, new JSONObject("{\"code\":200,\"result\":{\"pad_verify\":true}}"),
                HttpResponse2.class).data().json());
        assertTrue(config.padVerify.enabled);
        assertFalse(config.upgrade.enabled);
    }
}
