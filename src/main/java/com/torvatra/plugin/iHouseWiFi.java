package com.torvatra.plugin;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class iHouseWiFi extends CordovaPlugin {
    private CallbackContext callbackReceive;
    private Context context;
    private boolean connected = false;
    private int id = -1;
    String ip = "0.0.0.0";
    private DataInputStream inputStream = null;
    private DataOutputStream outputStream = null;
    private Queue<String> qRecv = new LinkedList<>();
    private Socket socket = null;
    private ThreadRecv threadRecv = null;

    public iHouseWiFi() {
        this.context = null;
        this.callbackReceive = null;
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("init")) {
            init(callbackContext);
        } else if (action.equals("connect")) {
            connect(callbackContext);
        } else if (action.equals("disconnect")) {
            close(callbackContext);
        } else if (action.equals("send")) {
            send(callbackContext, args.getJSONObject(0));
        } else if (action.equals("onReceive")) {
            onReceive(callbackContext);
        } else {
            return false;
        }
        return true;
    }

    public void init(CallbackContext callbackContext) {
        this.context = this.cordova.getActivity().getApplicationContext();
        callbackContext.success("initialized");
    }

    public void connect(final CallbackContext callbackContext) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ip = getIP();
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(ip), Constants.COMMUNICATION_PORT), 1000);
                    outputStream = new DataOutputStream(socket.getOutputStream());
                    inputStream = new DataInputStream(socket.getInputStream());
                    connected = true;
                    threadRecv = new ThreadRecv(callbackContext);
                    threadRecv.start();
                } catch (Exception e) {
                    callbackContext.error(e.toString());
                    log(e.toString());
                }
            }
        }).start();
    }

    public void send(CallbackContext callbackContext, JSONObject json) {
        try {
            json.put(Constants.ID_STR, this.id);
        } catch (Exception e) {
            log(e.toString());
        }
        send(callbackContext, json.toString());
    }

    public void send(CallbackContext callbackContext, String command) {
        command = command + "\r\n";
        byte[] bufferOut = new byte[256];
        int BUF_SIZE = bufferOut.length;
        try {
            for (int sent = 0; sent < command.length(); sent += BUF_SIZE) {
                int end = Math.min(command.length(), sent + BUF_SIZE);
                for (int i = sent; i < end; i++) {
                    bufferOut[i % BUF_SIZE] = (byte) command.charAt(i);
                }
                this.outputStream.write(bufferOut, 0, end - sent);
            }
        } catch (IOException e) {
            callbackContext.error(e.toString());
            log("[iHouseWiFi] " + e.toString());
        }
        callbackContext.success();
    }

    public void onReceive(CallbackContext callbackContext) {
        this.callbackReceive = callbackContext;
    }

    public int getID() {
        return this.id;
    }

    // Reads one "\n\r"-terminated message; further messages already buffered are queued for later calls.
    private String receiveString(CallbackContext callbackContext) {
        String message;
        if (!this.qRecv.isEmpty()) {
            message = this.qRecv.poll();
        } else {
            StringBuilder sb = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            BufferedInputStream buffReader = new BufferedInputStream(this.inputStream);
            boolean eofCmd = false;
            try {
                boolean afterLineFeed = false;
                while (true) {
                    int tempInt = buffReader.read();
                    if (tempInt < 0) {
                        break;
                    }
                    if (tempInt != 0) {
                        if (tempInt == 10) {
                            afterLineFeed = true;
                        } else if (afterLineFeed && tempInt == 13) {
                            if (eofCmd) {
                                this.qRecv.add(sb2.toString());
                            }
                            sb2.setLength(0);
                            if (buffReader.available() <= 1) {
                                break;
                            }
                            eofCmd = true;
                        } else if (eofCmd) {
                            sb2.append((char) tempInt);
                        } else {
                            sb.append((char) tempInt);
                        }
                    }
                }
            } catch (Exception e) {
                cleanup();
                callbackContext.error(e.toString());
            }
            message = sb.toString();
        }
        return message;
    }

    public void close(CallbackContext callbackContext) {
        this.connected = false;
        cleanup();
        if (this.threadRecv != null) {
            this.threadRecv.close();
        }
        try {
            if (this.socket != null) {
                this.socket.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.outputStream != null) {
                this.outputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (this.inputStream != null) {
                this.inputStream.close();
            }
        } catch (Exception e) {
        }
        callbackContext.success();
    }

    private void log(String message) {
        Handler mainHandler = new Handler(this.context.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
        mainHandler.post(myRunnable);
    }

    // Finds the controller by UDP broadcast; the first reply that is not our own echo carries its IP.
    private String getIP() throws Exception {
        WifiManager myWifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo myDhcpInfo = myWifiManager.getDhcpInfo();
        int myIP = myDhcpInfo.ipAddress;
        int netmask = myDhcpInfo.netmask;
        if (netmask <= 0) {
            NetworkInterface wlanInterface = NetworkInterface.getByInetAddress(InetAddress.getByAddress(BigInteger.valueOf(Integer.reverseBytes(myIP)).toByteArray()));
            Iterator<InterfaceAddress> it = wlanInterface.getInterfaceAddresses().iterator();
            while (it.hasNext()) {
                InterfaceAddress address = it.next();
                byte[] ipByte = address.getAddress().getAddress();
                if (ipByte.length == 4 && address.getNetworkPrefixLength() > 0) {
                    netmask = ((int) Math.pow(2.0d, address.getNetworkPrefixLength())) - 1;
                    break;
                }
            }
        }
        int broadcastAddress = Integer.reverseBytes(myIP | (~netmask));
        String discoveryString = "Nimbus makes the difference\u0000";
        int maxCount = 20;
        DatagramSocket s = null;
        for (int i = 0; i < maxCount; i++) {
            try {
                s = new DatagramSocket(Constants.BROADCAST_PORT, InetAddress.getByName("0.0.0.0"));
                s.setBroadcast(true);
                InetAddress broadcastInetAddress = InetAddress.getByAddress(BigInteger.valueOf(broadcastAddress).toByteArray());
                DatagramPacket p = new DatagramPacket(discoveryString.getBytes(), discoveryString.length(), broadcastInetAddress, Constants.BROADCAST_PORT);
                s.send(p);
                InetAddress.getByName("localhost");
                byte[] rxBuffer = new byte[256];
                DatagramPacket data = new DatagramPacket(rxBuffer, rxBuffer.length);
                s.setSoTimeout(300);
                String res;
                do {
                    s.receive(data);
                    res = new String(data.getData(), 0, data.getLength());
                } while (res.equals(discoveryString));
                s.close();
                return res;
            } catch (Exception e) {
                e.printStackTrace();
                if (s != null) {
                    s.close();
                }
                if (i == maxCount - 1) {
                    throw new Exception("[iHouseWiFi]" + e.toString());
                }
            }
        }
        throw new Exception("[iHouseWiFi] Connection failed");
    }

    private void cleanup() {
        this.connected = false;
    }

    public class ThreadRecv extends Thread {
        private CallbackContext callbackContext = null;
        private boolean closing = false;

        public ThreadRecv(CallbackContext callbackContext) {
            this.callbackContext = callbackContext;
        }

        @Override
        public void run() {
            try {
                String s = receiveString(this.callbackContext);
                Command cmd = Command.parse(s);

                id = Integer.parseInt(cmd.getValue());
                JSONObject json = new JSONObject();
                json.put("ip", ip);
                json.put("id", "" + id);
                this.callbackContext.success(json.toString());

                while (true) {
                    s = receiveString(this.callbackContext);
                    if (this.closing) {
                        break;
                    }
                    Command received = Command.parse(s);
                    if (received.getName().equals("bc")) {
                        onReceive(received, Constants.BROADCAST_STR);
                    } else if (received.getName().equals("id")) {
                        int targetId = Integer.parseInt(received.getValues().get(0));
                        if (targetId == id) {
                            onReceive(received, Constants.DEDICATED_STR);
                        }
                    }
                }
            } catch (Exception e) {
                callbackContext.error(e.toString());
                cleanup();
            }
            super.run();
        }

        public void close() {
            this.closing = true;
        }

        private void onReceive(Command cmd, String dataType) {
            ArrayList<String> values = cmd.getValues();
            JSONObject json = new JSONObject();
            try {
                json.put(Constants.COMMAND_NAME_STR, cmd.getName());
                json.put(Constants.COMMAND_VALUE_STR, new JSONArray(values));
                json.put(Constants.DATA_TYPE_STR, dataType);
                json.put(Constants.CONTENT_STR, cmd.getJson());
            } catch (Exception e) {
                log(e.toString());
            }
            PluginResult result = new PluginResult(PluginResult.Status.OK, json);
            result.setKeepCallback(true);
            callbackReceive.sendPluginResult(result);
        }
    }

    public static abstract class OnReceive {
        private int rqID = -1;

        public abstract void onReceive(Command command);

        public int getRqID() {
            return this.rqID;
        }

        public void setRqID(int rqID) {
            this.rqID = rqID;
        }
    }
}
