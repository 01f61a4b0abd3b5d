package net.zalsarex.start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.panel.PanelServer;

/**
 * The start (Maven profile "start" only): serves -Dpanel with the panel stand-in, launches the app
 * and runs the steps of -Dcalls as Dart would, printing each step, reply and event.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // The panel directory and the steps file come from the system properties panel and calls,
        // falling back to paths relative to the working directory; as the try resource, the server
        // is closed even when a step throws.
        try (PanelServer panel = new PanelServer(new File(System.getProperty("panel", "example/panel"))).start()) {
            // The file text is parsed only after it passes through panel.fill, so the steps are
            // read from that output rather than from the file as written.
            JSONArray steps = new JSONArray(panel.fill(Files.readString(new File(System.getProperty("calls", "example/calls.json")).toPath())));
            AppHost host = AppHost.launch();
            // Insertion-ordered, so fill substitutes kept replies in the order they were first
            // kept; keeping a name again replaces the reply but not its position.
            Map<String, Object> kept = new LinkedHashMap<>();
            // Set before any step runs, so the events of every later listen step are printed.
            host.onEvent = (channel, event) -> System.out.println("~ " + channel + " " + json(event));
            for (int i = 0; i < steps.length(); i++) {
                // Filling happens just before each step runs, so a step can only use replies kept
                // by the steps before it; the step is turned back into text, substituted, then
                // parsed again.
                JSONObject step = new JSONObject(fill(steps.getJSONObject(i).toString(), kept));
                if (step.has("listen")) {
                    System.out.println("> listen " + step.getString("listen"));
                    host.listen(step.getString("listen"));
                } else if (step.has("cancel")) {
                    System.out.println("> cancel " + step.getString("cancel"));
                    host.cancel(step.getString("cancel"));
                } else if (step.has("wait")) {
                    System.out.println("> wait " + step.getLong("wait"));
                    // Milliseconds of real time; even 0 plays one round.
                    host.idle(step.getLong("wait"));
                } else if (step.has("install")) {
                    System.out.println("> install " + step.getString("install"));
                    // An install step also needs "label"; getString throws when it is missing and
                    // ends the run.
                    host.install(step.getString("install"), step.getString("label"));
                } else if (step.has("network")) {
                    System.out.println("> network " + step.getString("network"));
                    host.network(step.getString("network"));
                } else if (step.has("save")) {
                    // Dart's download of the update archive to the path that updateEnvironment gave.
                    System.out.println("> save " + step.getString("save"));
                    // Overwrites any file already at the save path.
                    Files.copy(Path.of(step.getString("from")), Path.of(step.getString("save")), StandardCopyOption.REPLACE_EXISTING);
                } else if (step.optBoolean("work")) {
                    System.out.println("> work zalsarex-resources");
                    host.runWork();
                    System.out.println("< ok");
                } else {
                    // Any step matching none of the keys above must carry "call", or getString
                    // throws.
                    Object reply = call(host, step);
                    // A failed call keeps null, which fill skips, so its {name.field} placeholders
                    // stay as written.
                    if (step.has("keep")) kept.put(step.getString("keep"), reply);
                }
            }
            host.finish();
        }
    }

    /** `{name.key}` becomes the field key of the reply that a step kept as name. */
    private static String fill(String text, Map<String, Object> kept) {
        // For example, with "p" kept as {id=a1}, "{p.id}" becomes "a1". Replies that are not maps
        // are skipped, and a null field becomes the text "null".
        for (Map.Entry<String, Object> reply : kept.entrySet()) {
            if (!(reply.getValue() instanceof Map)) continue;
            for (Map.Entry<?, ?> field : ((Map<?, ?>) reply.getValue()).entrySet()) {
                text = text.replace("{" + reply.getKey() + "." + field.getKey() + "}", String.valueOf(field.getValue()));
            }
        }
        return text;
    }

    private static Object call(AppHost host, JSONObject step) throws Exception {
        // Both are set again for every call, so a step without "pick" cancels any picker, and deny
        // defaults to false (consent granted).
        host.denyConsent(step.optBoolean("deny"));
        host.pick(step.has("pick") ? new File(step.getString("pick")) : null);
        @SuppressWarnings("unchecked")
        Map<String, Object> args = (Map<String, Object>) plain(step.optJSONObject("args"));
        System.out.println("> " + step.getString("call") + (args == null ? "" : " " + json(args)));
        try {
            // Blocks while the host plays rounds, until the reply comes or the host's timeout
            // throws.
            Object reply = host.call(step.getString("call"), args);
            System.out.println("< ok " + json(reply));
            return reply;
        } catch (AppHost.CallError e) {
            System.out.println("< error " + e.code + " " + json(e.details));
            return null;
        }
    }

    /** JSON values as the channel carries them: maps, lists, strings, numbers, booleans, null. */
    static Object plain(Object value) throws org.json.JSONException {
        // Converts recursively and keeps key order, so nested objects and arrays arrive as maps
        // and lists at every depth.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(plain(((JSONArray) value).get(i)));
            return list;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass as org.json parsed them.
        return value == JSONObject.NULL ? null : value;
    }

    /**
     * Formats values for printing only: maps and collections go through org.json, strings are
     * quoted and escaped, and anything else uses String.valueOf.
     */
    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof Map) return new JSONObject((Map<?, ?>) value).toString();
        if (value instanceof Collection) return new JSONArray((Collection<?>) value).toString();
        if (value instanceof String) return JSONObject.quote((String) value);
        return String.valueOf(value);
    }
}
