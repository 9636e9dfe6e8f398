/*
 * Parses text messages into a name, a comma-separated value and optional JSON content. parse
 * accepts either bare JSON or a tagged form of angle-bracket tokens followed by JSON up to a
 * carriage return, and getValues splits the value on commas.
 */
package com.torvatra.plugin;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Command {
    private String name;
    private Object json = null;
    private String value;

    public Command() {
        setName("");
        this.value = "";
    }

    public Command(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Command parse(String sStr) throws Exception {
        Command res = new Command();
        // Input that does not start with '<' yields an empty name and value, plus JSON only when
        // it starts with '{' or '['. An empty string throws here.
        if (sStr.charAt(0) != '<') {
            if (sStr.charAt(0) == '{' || sStr.charAt(0) == '[') {
                res.json = sStr.charAt(0) == '{' ? new JSONObject(sStr) : new JSONArray(sStr);
            }
            return res;
        }
        StringTokenizer st = new StringTokenizer(sStr, "<>");
        res.name = st.nextToken();
        st.nextToken();
        res.value = st.nextToken();
        // Switching the delimiters to "\r" keeps the '>' after the value, which substring(1)
        // drops; e.g. "<bc>x<1,2>{\"a\":1}\r" gives name bc, value 1,2 and JSON {"a":1}.
        String jsonText = st.nextToken("\r").substring(1);
        if (jsonText.contains("{") || jsonText.contains("[")) {
            try {
                // An object is tried first; text that fails both parses throws the array's
                // JSONException.
                res.json = new JSONObject(jsonText);
            } catch (JSONException e) {
                res.json = new JSONArray(jsonText);
            }
        }
        return res;
    }

    public Object getJson() {
        return this.json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public String getValue() {
        return this.value;
    }

    public ArrayList<String> getValues() {
        ArrayList<String> values = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(this.value);
        while (st.hasMoreTokens()) {
            // Passing "," switches the delimiters, so "1,2" gives [1, 2] while spaces stay inside
            // tokens.
            values.add(st.nextToken(","));
        }
        return values;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        String res = "[ ";
        if (this.name != null) {
            res = res + this.name + " ";
        }
        if (this.value != null) {
            res = res + this.value + " ";
        }
        if (this.json != null) {
            res = res + this.json.toString();
        }
        return res + "]";
    }
}
