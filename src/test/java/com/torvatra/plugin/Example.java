/*
 * Hosts the iHouseWiFi plug-in in Cordova's real PluginManager under Robolectric and replays a
 * file of calls against it, one action per line with optional JSON arguments. host() fakes the
 * WiFi DHCP data from an ADDRESS[/PREFIX] string and loads the plug-in entries from config.xml. It
 * also gives the manager a proxy web view that prints every plug-in result and queues it by
 * callback id in results. run() issues each call, waits for its first result, then lets later
 * results settle before moving to the next line.
 */
package com.torvatra.plugin;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.xmlpull.v1.XmlPullParser;

/**
 * The start: plays the web page and the web view's side of the host, driving Cordova's real PluginManager.
 * Run as `stubs/controller.sh mvn -q test -Dtest=Example -Dcalls=FILE`; FILE has a call a line: ACTION [JSON args].
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Holds one queue per callback id, created on first use by whichever of the proxy or a reader
     * comes first, so a result sent before anyone polls is kept.
     */
    final Map<String, BlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    /**
     * Time of the latest result for any call; run() waits until a full second has passed since it.
     */
    volatile long lastResult;

    /** Sets the WiFi from ADDRESS[/PREFIX] and builds the host from config.xml's entries. */
    PluginManager host(String wifi) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
        String[] parts = wifi.split("/");
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ByteBuffer.wrap(InetAddress.getByName(parts[0]).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        // A mask of PREFIX leading one bits, byte-swapped to the same order: /24 gives -1 << 8 =
        // 0xFFFFFF00, stored as 0x00FFFFFF. Prefix 0 is handled apart because Java reduces a shift
        // by 32 to a shift by 0, which would give all ones.
        dhcp.netmask = prefix == 0 ? 0 : Integer.reverseBytes(-1 << (32 - prefix));
        Shadows.shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("src/main/res/xml/config.xml"));
        config.parse(xml);
        // Only sendPluginResult is acted on; every other web-view method does nothing and returns
        // null.
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        PluginResult result = (PluginResult) args[0];
                        // The status int is an ordinal, turned back into its enum name for the log
                        // line.
                        System.out.println(args[1] + " " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                        lastResult = System.currentTimeMillis();
                        results((String) args[1]).add(result);
                    }
                    return null;
                });
        return new PluginManager(webView, new CordovaInterfaceImpl(activity), config.getPluginEntries());
    }

    BlockingQueue<PluginResult> results(String callbackId) {
        return results.computeIfAbsent(callbackId, id -> new LinkedBlockingQueue<>());
    }

    @Test
    public void run() throws Exception {
        PluginManager host = host(System.getenv("IHOUSE_WIFI"));
        List<String> calls = Files.readAllLines(Paths.get(System.getProperty("calls")));
        for (int i = 0; i < calls.size(); i++) {
            String[] call = calls.get(i).trim().split("\\s+", 2);
            if (call[0].isEmpty()) {
                continue;
            }
            String callbackId = call[0] + (i + 1);
            host.exec("iHouseWiFi", call[0], callbackId, call.length > 1 ? call[1] : "[]");
            // Waits at most 15 s for the first result, so a call that never answers only delays
            // the next one.
            results(callbackId).poll(15, TimeUnit.SECONDS);
            // Further results, such as received messages, keep the loop waiting until one second
            // passes with none.
            while (System.currentTimeMillis() - lastResult < 1000) {
                Thread.sleep(100);
            }
        }
    }
}
