/*
 * Starts loopback HTTP servers that answer the alive-ping path with a settable body, registers
 * them as host groups in the VirtualHostManager singleton, and connects through a recording
 * callback to see which host each request reaches. Tests change a body between registrations, or
 * wait past the discovery interval, to see how the manager reacts. Because the manager is one
 * shared instance, tearDown clears it and stops every server after each test.
 */
package com.lanbelor.vhost.manag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The virtual host manager, through its public calls, against alive-ping servers on
 * loopback. Client timeout 3 s, test timeout 1 s, maxWaitForActive and retryWaitForActive 1 s.
 */
public class VirtualHostManagerTest {

    /**
     * Holds every server Host starts, including those made inside a loop, so tearDown can stop all
     * of them.
     */
    private final List<HttpServer> servers = new ArrayList<HttpServer>();

    /** An alive-ping server answering its body; a null body answers HTTP 500. */
    class Host {
        final String name;
        /**
         * Volatile because the server thread reads it on each request while the test thread
         * replaces it.
         */
        volatile String body;
        final HttpServer server;

        Host(String name, String body) throws Exception {
            this.name = name;
            this.body = body;
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/SpiritSystemReport/SysReportServlet", ex -> {
                String b = this.body;
                ex.sendResponseHeaders(b == null ? 500 : 200, b == null ? -1 : b.length());
                if (b != null) ex.getResponseBody().write(b.getBytes());
                ex.close();
            });
            server.start();
            servers.add(server);
        }

        Object[] row() {
            Object[] row = new Object[VirtualHostManager.URL + 1];
            row[VirtualHostManager.HOST] = name;
            row[VirtualHostManager.URL] = "http://127.0.0.1:" + server.getAddress().getPort();
            return row;
        }
    }

    /** Records every host it is handed; refuses those in refused. */
    static class Recorder extends VHMCallBack<String> {
        final List<String> hosts = new ArrayList<String>();
        final Set<String> refused = new HashSet<String>();
        /**
         * The tests assert 3000 when a group handles the request (the client timeout of 3 s in
         * milliseconds) and 0 when the request passes straight through.
         */
        int timeout = -1;

        Recorder() {
            super(1, 100);
        }

        protected String yourConnect(String host, int connectTimeout) throws Exception {
            hosts.add(host);
            timeout = connectTimeout;
            // The message ends with how many hosts this recorder has been handed so far, so
            // "refused b #2" shows that b was the second attempt.
            if (refused.contains(host)) throw new Exception("refused " + host + " #" + hosts.size());
            return host;
        }
    }

    static String load(double load) {
        return "STATUS=SUCCESS,LOAD=" + load;
    }

    static HashMap<String, ArrayList<Object[]>> group(String groupID, Host... hosts) {
        HashMap<String, ArrayList<Object[]>> map = new HashMap<String, ArrayList<Object[]>>();
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (Host h : hosts) rows.add(h.row());
        map.put(groupID, rows);
        return map;
    }

    /**
     * Service S.* without SX and transaction T.* without TX decide which requests the group takes;
     * the fixed values are test timeout, maxWait and retryWait 1 s, minRetry 0 and client timeout
     * 3 s.
     */
    static void register(HashMap map, String filterID, int autoDiscoverySec, int swapBackSec, float loadDiff) throws Exception {
        VirtualHostManager.getInstance().addVirtualHostGroup(map, filterID, "S.*", "SX", "T.*", "TX",
                autoDiscoverySec, swapBackSec, 1, 1, 1, 0, 3, loadDiff);
    }

    static String connect(Recorder cb, String host) throws Exception {
        return cb.connect("S1", "T1", host);
    }

    @AfterEach
    void tearDown() {
        // Clearing the singleton keeps groups and filters from leaking into the next test; stop(0)
        // shuts each server down without delay.
        VirtualHostManager.getInstance().clear();
        for (HttpServer s : servers) s.stop(0);
    }

    @Test
    void configureConnectAndClear() throws Exception {
        Host a = new Host("a", null), b = new Host("b", load(1));
        // A unique filter also gives a fresh state directory, so no last-active host from an
        // earlier registration is restored.
        String filter = "F" + System.nanoTime();
        register(group("g", a, b), filter, 60, 60, 0);
        // The group ID is the host names, each preceded by a comma.
        assertTrue(VirtualHostManager.getInstance().toString().contains("hostGroupID ',a,b'"));
        assertTrue(VirtualHostManager.getInstance().toString().contains(filter));

        Recorder cb = new Recorder();
        // a answers 500, so the request for a goes to b.
        assertEquals("b", connect(cb, "a"));
        assertEquals(3000, cb.timeout);

        VirtualHostManager.getInstance().clear();
        // With no group registered, the requested host is used with timeout 0.
        assertEquals("a", connect(cb, "a"));
        assertEquals(0, cb.timeout);
        assertFalse(VirtualHostManager.getInstance().toString().contains(filter));
    }

    @Test
    void lowerLoadIsChosenOnlyWhenLowerByMoreThanTheDifference() throws Exception {
        Host a = new Host("a", load(2.0)), b = new Host("b", load(1.5));
        register(group("g", a, b), "F" + System.nanoTime(), 60, 60, 1.0f);
        // 2.0 - 1.5 = 0.5 is not more than 1.0, so the requested host a stays.
        assertEquals("a", connect(new Recorder(), "a"));

        VirtualHostManager.getInstance().clear();
        b.body = load(0.5);
        register(group("g", a, b), "F" + System.nanoTime(), 60, 60, 1.0f);
        // 2.0 - 0.5 = 1.5 exceeds 1.0, so b is chosen.
        assertEquals("b", connect(new Recorder(), "a"));

        VirtualHostManager.getInstance().clear();
        a.body = "STATUS=SUCCESS";
        register(group("g", a, b), "F" + System.nanoTime(), 60, 60, 1.0f);
        // With no LOAD in a's answer, a is kept.
        assertEquals("a", connect(new Recorder(), "a"));
    }

    @Test
    void failoverRetriesOnTheHostThatAnswersAndThrowsTheLastError() throws Exception {
        Host a = new Host("a", load(1)), b = new Host("b", load(1));
        register(group("g", a, b), "F" + System.nanoTime(), 60, 60, 0);
        Recorder cb = new Recorder();
        assertEquals("a", connect(cb, "a"));

        a.body = null;
        cb.refused.add("a");
        // With a refusing the connect and failing its ping, the request ends on b.
        assertEquals("b", connect(cb, "a"));

        Recorder all = new Recorder();
        all.refused.add("a");
        all.refused.add("b");
        Exception e = assertThrows(Exception.class, () -> connect(all, "a"));
        // Two attempts were made, and the exception thrown is the one from b, the second.
        assertEquals("refused b #2", e.getMessage());

        Recorder noGroup = new Recorder();
        noGroup.refused.add("z");
        e = assertThrows(Exception.class, () -> connect(noGroup, "z"));
        // A host in no group gets exactly one attempt, and its own error comes back.
        assertEquals("refused z #1", e.getMessage());
        assertEquals(1, noGroup.hosts.size());
    }

    @Test
    void requestsThatNoFilterOrGroupTakesGoToTheRequestedHost() throws Exception {
        Host a = new Host("a", null), b = new Host("b", load(1)), solo = new Host("solo", load(1));
        HashMap map = group("g", a, b);
        map.putAll(group("single", solo));
        register(map, "F" + System.nanoTime(), 60, 60, 0);

        // Each request skips the group: SX is an excluded service, TX an excluded transaction, Q
        // does not match S.*, z is in no group, and solo is alone in its group.
        String[][] requests = {{"SX", "T1", "a"}, {"S1", "TX", "a"}, {"Q", "T1", "a"}, {"S1", "T1", "z"}, {"S1", "T1", "solo"}};
        for (String[] rq : requests) {
            Recorder cb = new Recorder();
            assertEquals(rq[2], cb.connect(rq[0], rq[1], rq[2]));
            assertEquals(0, cb.timeout);
        }

        Host c = new Host("c", load(1));
        HashMap twice = group("g1", a, b);
        twice.putAll(group("g2", b, c));
        // Putting b in two groups makes the registration throw.
        assertThrows(Exception.class, () -> register(twice, "F" + System.nanoTime(), 60, 60, 0));
    }

    @Test
    void noAnsweringHostThrowsAfterMaxWait() throws Exception {
        Host a = new Host("a", null), b = new Host("b", "STATUS=FAILED");
        register(group("g", a, b), "F" + System.nanoTime(), 60, 60, 0);
        long start = System.currentTimeMillis();
        Exception e = assertThrows(Exception.class, () -> connect(new Recorder(), "a"));
        assertTrue(e.getMessage().startsWith("SVHMError: unable to discover active host"), e.getMessage());
        // Neither host answers STATUS=SUCCESS, so the manager gives up only after maxWait of 1 s.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    void stateIsWrittenAndTheLastActiveHostIsRestored() throws Exception {
        Host a = new Host("a", null), b = new Host("b", load(1));
        String filter = "F" + System.nanoTime();
        register(group("g", a, b), filter, 60, 0, 0);
        assertEquals("b", connect(new Recorder(), "a"));

        File dir = new File(System.getProperty("com.lanbelor.virtualhostmanager.persistenceBaseDir"),
                System.getProperty("jboss.instance.name", "jboss_instance_unknown") + "/filter-" + filter + "_gr-,a,b");
        assertEquals("lastActive=b\n", Files.readString(new File(dir, "active.vhm").toPath()));
        // The host files may appear later than active.vhm, so this polls up to 20 times 50 ms.
        for (int i = 0; i < 20 && !(new File(dir, "host_a.vhm").exists() && new File(dir, "host_b.vhm").exists()); i++) {
            Thread.sleep(50);
        }
        assertTrue(Files.readString(new File(dir, "host_a.vhm").toPath()).startsWith("LastError="));
        assertTrue(Files.readString(new File(dir, "host_b.vhm").toPath()).startsWith("LastConnected="));

        VirtualHostManager.getInstance().clear();
        a.body = load(1);
        register(group("g", a, b), filter, 60, 0, 0);
        // a now answers with the same load as b, and with a load difference of 0 that alone would
        // keep a, so getting b shows that the last active host was read back from active.vhm.
        assertEquals("b", connect(new Recorder(), "a"));
    }

    @Test
    void rediscoveryMovesToALowerLoadUnlessItFailedWithinSwapBack() throws Exception {
        for (int swapBackSec : new int[] {60, 0}) {
            VirtualHostManager.getInstance().clear();
            Host a = new Host("a", load(1)), b = new Host("b", null);
            register(group("g", a, b), "F" + System.nanoTime(), 1, swapBackSec, 0.5f);
            Recorder cb = new Recorder();
            assertEquals("a", connect(cb, "a"));
            b.body = load(0.1);
            // Sleeps past the 1 s discovery interval so rediscovery sees b at 0.1, lower than a by
            // 0.9 > 0.5; with swapBack 60, b failed too recently to be taken.
            Thread.sleep(1100);
            assertEquals(swapBackSec == 0 ? "b" : "a", connect(cb, "a"));
        }
    }
}
