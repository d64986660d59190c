/*
 * Exercises the API services through the messengers that clients use: sequential ApiMessenger and
 * ParallelApiServiceMessenger. A recorder keeps each result's request code, result code and data
 * in arrival order. The recording proxy counts requests, arrival times and encodings, and can
 * delay or fail paths. DataService is driven through a ServiceMessenger whose replies are copied
 * into a list, to check joining of in-flight paths, the cache window and the broadcasters-then-now
 * sequence.
 */
package mobi.zennotix.persgroep.tvapp;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import mobi.zennotix.android.common.http.api.services.ApiService;
import mobi.zennotix.android.common.http.api.utils.ApiMessenger;
import mobi.zennotix.persgroep.tvapp.api.BaseApiCall;
import mobi.zennotix.persgroep.tvapp.api.BroadcastersApiCall;
import mobi.zennotix.persgroep.tvapp.api.UAIDApiCall;
import mobi.zennotix.persgroep.tvapp.api.VersionCheckApiCall;
import mobi.zennotix.persgroep.tvapp.contentproviders.BroadcasterContentProvider;
import mobi.zennotix.persgroep.tvapp.contentproviders.NowOnTvContentProvider;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.ParallelApiServiceMessenger;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The API services (calls by class, results to every client, failures, gzip, sequential or
 * parallel) and DataService's rules (joining, cache window, sequences).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServicesTest {

    private final AppHost host = new AppHost();
    private RecordingProxy proxy;
    private final List<Bundle> results = new ArrayList<>();
    /**
     * Each entry is {requestCode, resultCode}, at the same index as its data in results.
     */
    private final List<int[]> codes = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Backend, proxy, then services, in this order, so that everything the tests use is
        // running before the first call is made.
        host.startBackend(null);
        proxy = host.startProxy();
        host.startServices();
    }

    @After
    public void stop() {
        host.stop();
    }

    private ApiMessenger.ApiMessengerListener recorder() {
        return (requestCode, resultCode, data) -> {
            codes.add(new int[] {requestCode, resultCode});
            results.add(data);
        };
    }

    /**
     * Answers status codes to onTaskPostExecuteWithError under "status".
     */
    public static class StatusProbeApiCall extends BaseApiCall {
        public StatusProbeApiCall(Bundle params) {
            super(params);
        }

        @Override
        public String getPath() {
            return "/programs/nosuchprogram";
        }

        @Override
        public void onTaskPostExecuteWithError(Context context, Bundle data, int statusCode, Bundle headers, Exception exception) {
            data.putInt("status", statusCode);
        }
    }

    @Test
    public void everyRegisteredClientGetsEachResult() {
        // Two messengers are registered, but only the first starts a call; two recorded results
        // show that the one answer went to both.
        ParallelApiServiceMessenger caller = new ParallelApiServiceMessenger(host.app, recorder());
        ParallelApiServiceMessenger other = new ParallelApiServiceMessenger(host.app, recorder());
        caller.create();
        other.create();
        caller.startApiCallForResult(60, UAIDApiCall.class);
        host.idleUntil(() -> codes.size() == 2);

        for (int[] code : codes) {
            assertEquals(60, code[0]);
            assertEquals(ApiService.RESULT_SUCCESS, code[1]);
        }
    }

    @Test
    public void sequentialServiceRunsCallsOneAfterAnotherAndParallelSideBySide() {
        // With 400 ms of proxy delay, the sequential service's second request must arrive at least
        // 400 ms after the first, while the parallel service's two requests arrive less than 400
        // ms apart.
        proxy.delays.put("", 400L);
        ApiMessenger sequential = new ApiMessenger(host.app, recorder());
        sequential.create();
        sequential.startApiCallForResult(1, VersionCheckApiCall.class);
        sequential.startApiCallForResult(2, UAIDApiCall.class);
        host.idleUntil(() -> codes.size() == 2);
        assertTrue(proxy.arrivals.get(1) - proxy.arrivals.get(0) >= 400);
        // results.get(0) is the version check's answer, because the sequential service finishes
        // its calls in the order they were started.
        assertEquals("1.0.0", results.get(0).getString(VersionCheckApiCall.REQUIRED_VERSION));

        ParallelApiServiceMessenger parallel = new ParallelApiServiceMessenger(host.app, recorder());
        parallel.create();
        parallel.startApiCallForResult(3, VersionCheckApiCall.class);
        parallel.startApiCallForResult(4, UAIDApiCall.class);
        host.idleUntil(() -> codes.size() == 4);
        assertTrue(proxy.arrivals.get(3) - proxy.arrivals.get(2) < 400);
    }

    @Test
    public void callsThatCannotRunOrAreRefusedAnswerFailed() {
        ParallelApiServiceMessenger messenger = new ParallelApiServiceMessenger(host.app, recorder());
        messenger.create();
        // BaseApiCall is abstract and cannot be constructed, so it fails without sending a
        // request; only the probe reaches the proxy, which makes the request count 1.
        messenger.startApiCallForResult(7, BaseApiCall.class);
        messenger.startApiCallForResult(8, StatusProbeApiCall.class);
        host.idleUntil(() -> codes.size() == 2);

        for (int[] code : codes) {
            assertEquals(ApiService.RESULT_FAILED, code[1]);
        }
        // The two failures can arrive in either order, so the probe's index is found from its
        // request code 8.
        int probe = codes.get(0)[0] == 8 ? 0 : 1;
        assertEquals(404, results.get(probe).getInt("status"));
        assertEquals(1, proxy.requests.size());
    }

    @Test
    public void answersAreAskedGzippedAndInflated() {
        ParallelApiServiceMessenger messenger = new ParallelApiServiceMessenger(host.app, recorder());
        messenger.create();
        messenger.startApiCallForResult(20, BroadcastersApiCall.class);
        host.idleUntil(() -> codes.size() == 1);

        assertEquals(ApiService.RESULT_SUCCESS, codes.get(0)[1]);
        assertEquals("gzip", proxy.acceptEncodings.get(0));
        assertEquals("gzip", proxy.contentEncodings.get(0));
        // The proxy saw gzip both asked for and answered, and the five broadcasters stored show
        // the inflated body was parsed.
        assertEquals(5, host.app.getContentResolver().query(BroadcasterContentProvider.CONTENT_URI, null, null, null, null).getCount());
    }

    private final List<Message> replies = new ArrayList<>();

    private ServiceMessenger<DataService> dataService() {
        ServiceMessenger<DataService> messenger = new ServiceMessenger<>(host.app, DataService.class, DataService.MESSENGER_CONFIGURATION,
                new ServiceMessenger.ServiceMessengerListener() {
                    @Override
                    public void onServiceMessengerMessage(Message msg) {
                        // The message is copied because Android recycles a Message once its
                        // handler returns, which would blank the stored reply.
                        Message copy = new Message();
                        copy.copyFrom(msg);
                        replies.add(copy);
                    }

                    @Override
                    public void onServiceMessengerError(Message outgoingMessage, Exception exception) {
                    }
                });
        messenger.create();
        return messenger;
    }

    @Test
    public void aPathInFlightIsJoinedAndAFetchedOneIsCached() {
        ServiceMessenger<DataService> dataService = dataService();
        proxy.delays.put("", 300L);
        Message first = DataService.MessageFactory.requestBroadcasters();
        Message second = DataService.MessageFactory.requestBroadcasters();
        // Each request's arg1 is kept so it can be matched with the arg2 of the replies.
        List<Integer> answerCodes = List.of(first.arg1, second.arg1);
        dataService.sendMessage(first);
        dataService.sendMessage(second);
        host.idleUntil(() -> replies.size() == 2);
        // The 300 ms delay keeps the first fetch in flight when the second request comes, so both
        // are answered by a single /broadcasters call.
        assertEquals(1, proxy.count("/broadcasters"));
        for (Message reply : replies) {
            assertEquals(DataService.MSG_REQUEST_BROADCASTERS, reply.what);
            assertEquals(DataService.MSG_SERVICE_SUCCESS, reply.arg1);
        }
        // Each reply carries back, in arg2, the arg1 of its own request, in the order the requests
        // were sent.
        assertEquals(answerCodes, List.of(replies.get(0).arg2, replies.get(1).arg2));

        // inside the broadcasters' cache window no call is made; now-on-TV is fetched every time
        dataService.sendMessage(DataService.MessageFactory.requestNowOrLater());
        host.idleUntil(() -> replies.size() == 3);
        dataService.sendMessage(DataService.MessageFactory.requestNowOrLater());
        host.idleUntil(() -> replies.size() == 4);
        assertEquals(1, proxy.count("/broadcasters"));
        assertEquals(2, proxy.count("/now"));
    }

    @Test
    public void aFailedRowEndsTheSequenceAndBroadcastersComeBeforeNow() {
        ServiceMessenger<DataService> dataService = dataService();
        // Because broadcasters come first in the now-or-later sequence, a failing /broadcasters
        // ends the sequence with an error before /now is asked.
        proxy.failures.put("/broadcasters", 500);
        dataService.sendMessage(DataService.MessageFactory.requestNowOrLater());
        host.idleUntil(() -> replies.size() == 1);
        assertEquals(DataService.MSG_SERVICE_ERROR, replies.get(0).arg1);
        assertEquals(List.of("GET /rest/broadcasters"), proxy.requests);

        // a failed fetch starts no cache window
        proxy.failures.clear();
        dataService.sendMessage(DataService.MessageFactory.requestNowOrLater());
        host.idleUntil(() -> replies.size() == 2);
        assertEquals(DataService.MSG_SERVICE_SUCCESS, replies.get(1).arg1);
        // Broadcasters are fetched again since the failed call started no cache window, then /now
        // is fetched, giving five now-on-TV rows.
        assertEquals(List.of("GET /rest/broadcasters", "GET /rest/broadcasters", "GET /rest/now"), proxy.requests);
        assertEquals(5, host.app.getContentResolver().query(NowOnTvContentProvider.NOW_ON_TV_URI, null, null, null, null).getCount());
    }

    @Test
    public void aMessengerLetGoBeforeOrAfterItsConnectionLeavesNoBindingAndBindsAgain() {
        // The baseline counts bindings held by the app itself, so only this messenger's binding is
        // compared against it.
        int bindings = shadowOf(host.app).getBoundServiceConnections().size();
        ServiceMessenger<DataService> dataService = dataService();
        // Destroying before the connection comes up must leave no binding behind.
        dataService.destroy();
        host.idle();
        assertEquals(bindings, shadowOf(host.app).getBoundServiceConnections().size());
        dataService.create();
        dataService.sendMessage(DataService.MessageFactory.requestNowOrLater());
        host.idleUntil(() -> !replies.isEmpty());
        // A destroy followed at once by create must end with exactly one binding, counted once the
        // main looper has run.
        dataService.destroy();
        dataService.create();
        host.idle();
        assertEquals(bindings + 1, shadowOf(host.app).getBoundServiceConnections().size());
    }
}
