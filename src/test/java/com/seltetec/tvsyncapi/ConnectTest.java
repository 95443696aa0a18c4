package com.seltetec.tvsyncapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltetec.tvsyncapi.query2.ServiceSessionManager.SessionStorage;

import java.io.InputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1, connect, against the recognition service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends StandInHost {

    /** Records what one connect reports. */
    static final class Outcome implements TVSYNCService.OnConnectListener {
        int connected;
        final List<TVSYNCError> failures = new ArrayList<>();

        @Override public void onServiceConnected() { connected++; }

        @Override public void onConnectionFailed(TVSYNCError error) { failures.add(error); }

        /**
         * True after the first callback of either kind; later duplicates are only visible in the
         * counts.
         */
        boolean done() { return connected + failures.size() > 0; }
    }

    static Outcome connect(StandInHost host, String apiKey, InputStream config) throws Exception {
        Outcome outcome = new Outcome();
        TVSYNCService.sharedService().connectService(host.app, apiKey, config, "user-1", outcome);
        await("connect", outcome::done);
        return outcome;
    }

    @Test
    public void connectStoresTheSessionAndReusesIt() throws Exception {
        int initServiceCalls = server.calls("init_service");
        Outcome first = connect(this, "key-1", config());
        assertEquals(1, first.connected);
        assertTrue(first.failures.isEmpty());
        String session = SessionStorage.getPreference(SessionStorage.KEY_SESSION_ID);
        assertTrue(session.length() > 0);
        assertTrue(SessionStorage.getPreference(SessionStorage.KEY_REFRESH_CODE).length() > 0);

        Outcome again = connect(this, "key-1", config());
        assertEquals(1, again.connected);
        // Both connects together raise init_service by one, and the session id is unchanged, so
        // the second connect reused the stored session.
        assertEquals(initServiceCalls + 1, server.calls("init_service"));
        assertEquals(session, SessionStorage.getPreference(SessionStorage.KEY_SESSION_ID));
    }

    @Test
    public void aSecondConnectUnderWayIsOccupied() throws Exception {
        Outcome first = new Outcome();
        // This connect is not awaited and passes a null user, so it is still under way when the
        // second one starts.
        TVSYNCService.sharedService().connectService(app, "key-1", config(), null, first);
        Outcome second = connect(this, "key-1", config());
        assertEquals(TVSYNCErrorCode.TVSYNCServiceConnectionOccupied, second.failures.get(0).errorCode);
    }

    @Test
    public void refusalsReachOnConnectionFailedOnce() throws Exception {
        Outcome emptyKey = connect(this, "", config());
        // Waiting lets any duplicate failure arrive before the count of exactly one is checked.
        Thread.sleep(200);
        assertEquals(1, emptyKey.failures.size());
        assertEquals(TVSYNCErrorCode.TVSYNCServiceConnectionProtocolError, emptyKey.failures.get(0).errorCode);

        Outcome plainPort = connect(this, "key-1", config("localhost", server.httpPort(), server.httpPort()));
        assertEquals(TVSYNCErrorCode.TVSYNCServiceConnectionCommunicationError, plainPort.failures.get(0).errorCode);
        assertEquals(0, plainPort.connected);

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            // Closing the socket on leaving the try frees the port, so nothing listens there and
            // the connect is refused.
            closedPort = socket.getLocalPort();
        }
        Outcome refused = connect(this, "key-1", config("localhost", closedPort, closedPort));
        assertEquals(TVSYNCErrorCode.TVSYNCServiceConnectionCommunicationError, refused.failures.get(0).errorCode);
        // A good connect still succeeds after the refusals.
        assertEquals(1, connect(this, "key-1", config()).connected);
        TVSYNCService.sharedService().disconnect();

        Outcome noConfig = connect(this, "key-1", null);
        // A null config stream is reported as TVSYNCConfURLNotFound.
        assertEquals(TVSYNCErrorCode.TVSYNCConfURLNotFound, noConfig.failures.get(0).errorCode);
    }

    @Test
    public void versionIsTheLibrarys() {
        assertEquals("1.0.0", TVSYNCService.version());
    }
}
