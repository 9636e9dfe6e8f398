/*
 * Exercises the iHouseWiFi plug-in end to end through a Cordova PluginManager, against the
 * controller that stubs/controller.sh runs, with the WiFi address taken from IHOUSE_WIFI. Each
 * Page owns one Example host and first registers an onReceive call, so incoming controller
 * messages queue under the callback id onReceive. Every other call uses its action as the callback
 * id and waits up to 15 seconds for its first result. The tests cover init, connect, send,
 * disconnect, unknown actions, two clients, an address without a prefix, and a network with no
 * controller.
 */
package com.torvatra.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs under stubs/controller.sh: the plug-in as Cordova's PluginManager joins it, against the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class iHouseWiFiTest {
    /**
     * ADDRESS/PREFIX of the test network as host() parses it; tests that compare or rebuild it
     * split off the address part.
     */
    static final String WIFI = System.getenv("IHOUSE_WIFI");

    /** A page with its own host; the callback id of each call is its action. */
    static class Page {
        final Example example = new Example();
        final PluginManager host;

        Page(String wifi) throws Exception {
            host = example.host(wifi);
            // Subscribes before any connect; each incoming message then arrives as a separate
            // result under the id onReceive, which received() takes in arrival order.
            host.exec("iHouseWiFi", "onReceive", "onReceive", "[]");
        }

        /**
         * Because the callback id is the action, repeating an action reuses its queue; poll
         * removes only the oldest waiting result and returns null after 15 s with none.
         */
        PluginResult call(String action, String args) throws InterruptedException {
            host.exec("iHouseWiFi", action, action, args);
            return next(action);
        }

        PluginResult next(String callbackId) throws InterruptedException {
            return example.results(callbackId).poll(15, TimeUnit.SECONDS);
        }

        /**
         * Runs init before connect, as every test here does; a non-OK answer fails with its
         * message as the assertion text, and an OK one carries JSON with ip and id.
         */
        JSONObject connect() throws Exception {
            call("init", "[]");
            PluginResult result = call("connect", "[]");
            assertEquals(result.getMessage(), Status.OK.ordinal(), result.getStatus());
            return new JSONObject(result.getStrMessage());
        }

        JSONObject received() throws Exception {
            // Takes the next received message, so tests must read them in the order the controller
            // sends: the dedicated copy, then the broadcast.
            return new JSONObject(next("onReceive").getMessage());
        }
    }

    @Test
    public void initAnswersInitialized() throws Exception {
        assertEquals("initialized", new Page(WIFI).call("init", "[]").getStrMessage());
    }

    @Test
    public void connectAnswersControllerIpAndId() throws Exception {
        Page page = new Page(WIFI);
        JSONObject answer = page.connect();
        assertTrue(answer.getString("ip").matches("\\d+\\.\\d+\\.\\d+\\.\\d+"));
        // The controller's address from discovery must not be the device's own address.
        assertNotEquals(WIFI.split("/")[0], answer.getString("ip"));
        assertTrue(answer.getString("id").matches("\\d+"));
        page.call("disconnect", "[]");
    }

    @Test
    public void sentObjectComesBackDedicatedAndBroadcast() throws Exception {
        Page page = new Page(WIFI);
        String id = page.connect().getString("id");
        // The controller writes the sent line back twice, under id and then under bc, with the
        // sender's client id as the value. The content returns with an id field equal to that
        // client id, which the sent object lacked.
        assertEquals(Status.OK.ordinal(), page.call("send", "[{\"light\":\"on\"}]").getStatus());
        JSONObject dedicated = page.received();
        JSONObject broadcast = page.received();
        assertEquals("dedicated", dedicated.getString("datatype"));
        assertEquals("id", dedicated.getString("cmdname"));
        assertEquals("broadcast", broadcast.getString("datatype"));
        assertEquals("bc", broadcast.getString("cmdname"));
        for (JSONObject message : new JSONObject[] {dedicated, broadcast}) {
            assertEquals(id, message.getJSONArray("cmdvalue").getString(0));
            assertEquals("on", message.getJSONObject("content").getString("light"));
            assertEquals(id, message.getJSONObject("content").getString("id"));
        }
        page.call("disconnect", "[]");
    }

    @Test
    public void disconnectAnswersOkAndClosesTheLink() throws Exception {
        Page page = new Page(WIFI);
        page.connect();
        assertEquals(Status.OK.ordinal(), page.call("disconnect", "[]").getStatus());
        // Once the link is closed, a send answers ERROR instead of OK.
        assertEquals(Status.ERROR.ordinal(), page.call("send", "[{}]").getStatus());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // An action the plug-in does not know, here blink, answers INVALID_ACTION rather than
        // ERROR.
        assertEquals(Status.INVALID_ACTION.ordinal(), new Page(WIFI).call("blink", "[]").getStatus());
    }

    @Test
    public void dedicatedMessageForAnotherClientIsDropped() throws Exception {
        Page sender = new Page(WIFI);
        Page other = new Page(WIFI);
        sender.connect();
        other.connect();
        sender.call("send", "[{\"light\":\"on\"}]");
        // The controller sends the line to both clients under id and bc, yet other sees only the
        // broadcast: the plug-in drops a dedicated copy whose value is not its own id.
        assertEquals("dedicated", sender.received().getString("datatype"));
        assertEquals("broadcast", sender.received().getString("datatype"));
        assertEquals("broadcast", other.received().getString("datatype"));
        // After other's broadcast is taken, its onReceive queue must hold nothing else.
        assertTrue(other.example.results("onReceive").isEmpty());
        sender.call("disconnect", "[]");
        other.call("disconnect", "[]");
    }

    @Test
    public void netmaskZeroTakesThePrefixFromTheInterface() throws Exception {
        // Without /PREFIX the DHCP netmask is 0, and connect must still answer OK.
        Page page = new Page(WIFI.split("/")[0]);
        page.connect();
        page.call("disconnect", "[]");
    }

    @Test
    public void noControllerAnswersAnError() throws Exception {
        Page page = new Page("127.0.0.1/8");
        page.call("init", "[]");
        assertEquals(Status.ERROR.ordinal(), page.call("connect", "[]").getStatus());
    }
}
