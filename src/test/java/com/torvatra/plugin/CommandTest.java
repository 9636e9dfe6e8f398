/*
 * Checks Command.parse on messages of the form <name><tag><values> followed by optional JSON: the
 * first bracketed field becomes the name, the comma-separated third field becomes the values, and
 * a trailing object or array becomes the JSON.
 */
package com.torvatra.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class CommandTest {
    @Test
    public void parsesNameValuesAndJsonObject() throws Exception {
        Command command = Command.parse("<id><ctl><3,7>{\"light\":\"on\"}");
        assertEquals("id", command.getName());
        assertEquals(Arrays.asList("3", "7"), command.getValues());
        assertEquals("on", ((JSONObject) command.getJson()).getString("light"));
    }

    @Test
    public void parsesJsonArrayContent() throws Exception {
        assertEquals(2, ((JSONArray) Command.parse("<bc><ctl><1>[1,2]").getJson()).length());
    }

    @Test
    public void bareJsonGivesOnlyItsJson() throws Exception {
        // Without bracketed fields, the name is the empty string rather than null, and the JSON
        // still parses whether it is an object or an array.
        Command command = Command.parse("{\"light\":\"off\"}");
        assertEquals("", command.getName());
        assertEquals("off", ((JSONObject) command.getJson()).getString("light"));
        assertEquals(2, ((JSONArray) Command.parse("[1,2]").getJson()).length());
    }

    @Test
    public void messageWithoutJsonHasNone() throws Exception {
        // A message that ends after its fields has null JSON, and with the single value "5"
        // getValue returns it.
        Command command = Command.parse("<id><ctl><5>");
        assertEquals("5", command.getValue());
        assertNull(command.getJson());
    }
}
