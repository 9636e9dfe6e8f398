/*
 * Shared names and ports: the UDP discovery port, the TCP command port, and the JSON keys and
 * data-type labels used when forwarding received commands.
 */
package com.torvatra.plugin;

public class Constants {
    public static String BROADCAST_STR = "broadcast";
    public static int BROADCAST_PORT = 5550;
    public static int COMMUNICATION_PORT = 5555;
    public static String DEDICATED_STR = "dedicated";
    public static String COMMAND_NAME_STR = "cmdname";
    public static String COMMAND_VALUE_STR = "cmdvalue";
    public static String DATA_TYPE_STR = "datatype";
    public static String CONTENT_STR = "content";
    public static String ID_STR = "id";
}
