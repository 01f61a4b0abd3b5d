// Stand-in for the native core (the Go library behind net.zalsarex.mihomocore, not in this
// repository): a Robolectric shadow doing the work listed in shared/core-standin.md from its inputs,
// by argument position as callers pass them (the binding's parameter names do not match). Not the
// core's code, and no proxy engine: it reads and writes the YAML config, keeps the running state,
// and its probes connect to the proxies' own server:port. Failures throw an Exception whose message
// is one of the project's codes.
package standin.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.zalsarex.mihomocore.Compilation;
import net.zalsarex.mihomocore.ConnectivityResult;
import net.zalsarex.mihomocore.Mihomocore;
import net.zalsarex.mihomocore.SocketProtector;
import net.zalsarex.mihomocore.TrafficSnapshot;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Implements(value = Mihomocore.class, isInAndroidSdk = false)
public class ShadowMihomocore {
    private static final Set<String> LINK_TYPES = Set.of("ss", "vmess", "vless", "trojan", "hysteria2", "tuic", "socks5", "http");
    private static final String[] PROVIDERS = {"proxy-provider", "rule-provider"};

    // The running session: config, live selections, protector, bytes moved by the stand-in's probes.
    private static Map<String, Object> running;
    private static final Map<String, String> live = new LinkedHashMap<>();
    private static SocketProtector protector;
    private static long uploaded;
    private static long downloaded;
    private static long resets;

    @Resetter
    public static synchronized void reset() {
        running = null;
        live.clear();
        protector = null;
        uploaded = downloaded = resets = 0;
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static String version() {
        return "v1.19.0-standin";
    }

    @Implementation
    protected static void initialize(String homeDir) {
        new File(homeDir).mkdirs();
    }

    @Implementation
    protected static String analyzeSource(String source) throws Exception {
        JSONArray resources = new JSONArray();
        Map<String, Object> config = parseOrNull(source);
        if (config == null && links(source) == null) throw fail("invalid_config");
        if (config != null) {
            for (Object[] provider : providers(config)) {
                Map<String, Object> p = cast(provider[2]);
                JSONObject spec = new JSONObject().put("kind", provider[0]).put("name", provider[1])
                        .put("url", str(p.get("url"))).put("behavior", str(p.get("behavior")))
                        .put("format", str(p.get("format"))).put("interval", p.get("interval") instanceof Number ? p.get("interval") : 0);
                if (p.get("header") instanceof Map) {
                    JSONObject headers = new JSONObject();
                    for (Map.Entry<String, Object> h : cast(p.get("header")).entrySet()) {
                        headers.put(h.getKey(), new JSONArray(h.getValue() instanceof List ? strings((List<?>) h.getValue()) : List.of(str(h.getValue()))));
                    }
                    spec.put("headers", headers);
                }
                resources.put(spec);
            }
        }
        return new JSONObject().put("resources", resources).toString();
    }

    // (source, pins)
    @Implementation
    protected static Compilation compileSource(String source, String pinsJson) throws Exception {
        Map<String, Object> config = parseOrNull(source);
        JSONArray changes = new JSONArray();
        if (config != null) {
            JSONObject pins = json(pinsJson);
            for (Object[] provider : providers(config)) {
                String key = provider[0] + ":" + provider[1];
                if (!pins.has(key)) throw fail("resource_missing:" + key);
                cast(provider[2]).put("path", pins.getString(key));
            }
        } else {
            config = fromLinks(source, changes);
        }
        if (list(config, "proxies").isEmpty() && map(config, "proxy-providers").isEmpty()) throw fail("no_proxies");
        Compilation result = new Compilation();
        result.setWorking(dump(config));
        result.setNodes(list(config, "proxies").size());
        result.setSimplified(false);
        result.setChanges(changes.toString());
        return result;
    }

    // (config, geodata)
    @Implementation
    protected static void validate(String config, String geodata) throws Exception {
        checked(config, geodata);
    }

    // (config, geodata)
    @Implementation
    protected static String configGroups(String config, String geodata) throws Exception {
        return new JSONObject().put("groups", groups(checked(config, geodata), Collections.emptyMap())).toString();
    }

    // (config, mode, rules, dns)
    @Implementation
    protected static String appliedRoutingSettings(String config, String mode, String rules, String dns) throws Exception {
        return dump(merge(config, mode, rules, dns));
    }

    // (config, mode, rules, geodata, dns)
    @Implementation
    protected static String withRoutingSettings(String config, String mode, String rules, String geodata, String dns) throws Exception {
        Map<String, Object> merged = merge(config, mode, rules, dns);
        Set<String> targets = targets(merged);
        for (JSONObject rule : enabled(rules)) {
            if (!targets.contains(rule.getString("target"))) throw fail("rule_target_missing");
        }
        String text = dump(merged);
        checked(text, geodata);
        return text;
    }

    @Implementation
    protected static String routingMode(String config) throws Exception {
        Object mode = parse(config).get("mode");
        return mode == null ? "rule" : str(mode).toLowerCase();
    }

    // (config, geodata)
    @Implementation
    protected static String routingOptions(String config, String geodata) throws Exception {
        Map<String, Object> c = parse(config);
        JSONArray presets = new JSONArray();
        Set<String> seen = new LinkedHashSet<>();
        for (Object rule : list(c, "rules")) {
            String[] parts = str(rule).split(",");
            String kind = parts[0].trim().toUpperCase();
            if (parts.length > 1 && (kind.equals("GEOSITE") || kind.equals("GEOIP")) && seen.add(kind + ":" + parts[1].trim())) {
                presets.put(new JSONObject().put("id", kind.toLowerCase() + ":" + parts[1].trim()).put("kind", kind)
                        .put("value", parts[1].trim()).put("label", parts[1].trim()).put("source", "config"));
            }
        }
        return new JSONObject().put("targets", new JSONArray(targets(c))).put("presets", presets).toString();
    }

    @Implementation
    protected static String dnsView(String config) throws Exception {
        Map<String, Object> dns = map(parse(config), "dns");
        return new JSONObject().put("mode", str(dns.get("enhanced-mode")))
                .put("servers", new JSONArray(strings(list(dns, "nameserver"))))
                .put("bootstrap", new JSONArray(strings(list(dns, "default-nameserver"))))
                .put("proxyServers", new JSONArray(strings(list(dns, "proxy-server-nameserver"))))
                .put("policyCount", map(dns, "nameserver-policy").size())
                .put("filterCount", list(dns, "fake-ip-filter").size())
                .put("fallbackCount", list(dns, "fallback").size()).toString();
    }

    // (config, selections, geodata, tunFd, protector)
    @Implementation
    protected static synchronized void start(String config, String selections, String geodata, long tunFd, SocketProtector socketProtector) throws Exception {
        Map<String, Object> c = checked(config, geodata);
        reset();
        running = c;
        select(c, selections);
        protector = socketProtector;
    }

    // (config, selections, geodata, deadlineMs)
    @Implementation
    protected static synchronized void reload(String config, String selections, String geodata, long deadlineMs) throws Exception {
        if (running == null) throw fail("core_not_initialized");
        Map<String, Object> c = checked(config, geodata);
        if (System.currentTimeMillis() > deadlineMs) throw fail("apply_timeout");
        running = c;
        live.clear();
        select(c, selections);
    }

    @Implementation
    protected static synchronized void stop() {
        running = null;
        live.clear();
        protector = null;
    }

    @Implementation
    protected static synchronized void denySockets() {
        protector = null;
    }

    @Implementation
    protected static synchronized void resetConnections() {
        resets++;
    }

    @Implementation
    protected static synchronized void select(String group, String proxy) throws Exception {
        JSONObject model = group(runningConfig(), group);
        if (model == null) throw fail("group_not_found");
        if (!model.getBoolean("selectable")) throw fail("group_not_selectable");
        if (!strings(model.getJSONArray("all")).contains(proxy)) throw fail("proxy_not_found");
        live.put(group, proxy);
    }

    @Implementation
    protected static synchronized String liveGroups() throws Exception {
        return new JSONObject().put("groups", groups(runningConfig(), live)).toString();
    }

    @Implementation
    protected static synchronized String diagnosticView() throws Exception {
        JSONArray targets = new JSONArray();
        JSONArray groups = groups(runningConfig(), live);
        for (int i = 0; i < groups.length(); i++) {
            targets.put(new JSONObject().put("id", groups.getJSONObject(i).getString("name")).put("current", groups.getJSONObject(i).getString("now")));
        }
        Object mode = running.get("mode");
        return new JSONObject().put("mode", mode == null ? "rule" : str(mode).toLowerCase()).put("targets", targets)
                .put("choices", new JSONObject(live).toString()).toString();
    }

    // (proxy, timeoutMs)
    @Implementation
    protected static String testDelay(String proxy, long timeoutMs) throws Exception {
        InetSocketAddress address = endpoint(proxy);
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(address, (int) timeoutMs);
        } catch (SocketTimeoutException e) {
            throw fail("timeout");
        } catch (IOException e) {
            throw fail("connect_failed");
        }
        return String.valueOf((System.nanoTime() - started) / 1_000_000);
    }

    // (proxy, url): an absolute-form HTTP proxy GET to the proxy's server:port, never to the url's host.
    @Implementation
    protected static ConnectivityResult checkConnectivity(String proxy, String url) throws Exception {
        InetSocketAddress address = endpoint(proxy);
        ConnectivityResult result = new ConnectivityResult();
        byte[] request = ("GET " + url + " HTTP/1.1\r\nHost: " + URI.create(url).getRawAuthority()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        long started = System.nanoTime();
        String failure = "";
        try (Socket socket = new Socket()) {
            socket.connect(address, 10_000);
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(request);
            count(request.length, 0);
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                response.write(buffer, 0, n);
                count(0, n);
            }
        } catch (SocketTimeoutException e) {
            if (response.size() == 0) failure = "timeout";
        } catch (IOException e) {
            if (response.size() == 0) failure = "connect_failed";
        }
        result.setDelayMs((System.nanoTime() - started) / 1_000_000);
        String[] status = response.toString(StandardCharsets.ISO_8859_1.name()).split("\r\n", 2)[0].split(" ");
        long code = status.length > 1 && status[0].startsWith("HTTP/") && status[1].matches("\\d{3}") ? Long.parseLong(status[1]) : 0;
        if (failure.isEmpty() && code == 0) failure = "bad_response";
        if (failure.isEmpty() && (code < 200 || code >= 400)) failure = "http_status";
        result.setStatus(code);
        result.setSuccess(failure.isEmpty());
        result.setFailure(failure);
        return result;
    }

    @Implementation
    protected static synchronized TrafficSnapshot sessionTraffic() {
        TrafficSnapshot snapshot = new TrafficSnapshot();
        snapshot.setUploaded(uploaded);
        snapshot.setDownloaded(downloaded);
        return snapshot;
    }

    // (kind, behavior, format, path)
    @Implementation
    protected static long verifyResource(String kind, String behavior, String format, String path) throws Exception {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw fail("invalid_resource");
        }
        if (data.length == 0) throw fail("invalid_resource");
        String text = new String(data, StandardCharsets.UTF_8);
        if (kind.equals("rule-provider") && format.equals("text")) {
            return text.lines().map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).count();
        }
        String field = kind.equals("proxy-provider") ? "proxies" : kind.equals("rule-provider") ? "payload" : null;
        if (field == null) return 1;
        Map<String, Object> content = parseOrNull(text);
        if (content == null || !(content.get(field) instanceof List)) throw fail("invalid_resource");
        return list(content, field).size();
    }

    private static Exception fail(String code) {
        return new Exception(code);
    }

    private static synchronized void count(long up, long down) {
        if (running == null) return;
        uploaded += up;
        downloaded += down;
    }

    private static Map<String, Object> runningConfig() throws Exception {
        if (running == null) throw fail("core_not_initialized");
        return running;
    }

    // Applies the stored selections {group: proxy} that the config still offers.
    private static void select(Map<String, Object> config, String selections) throws Exception {
        JSONObject wanted = json(selections);
        for (Iterator<String> names = wanted.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject model = group(config, name);
            if (model != null && model.getBoolean("selectable") && strings(model.getJSONArray("all")).contains(wanted.getString(name))) {
                live.put(name, wanted.getString(name));
            }
        }
    }

    // A proxy's server:port, through the current member of a group (and of groups within it).
    private static synchronized InetSocketAddress endpoint(String name) throws Exception {
        Map<String, Object> config = runningConfig();
        String current = name;
        for (int depth = 0; depth < 8; depth++) {
            for (Map<String, Object> proxy : maps(config, "proxies")) {
                if (current.equals(str(proxy.get("name")))) {
                    return new InetSocketAddress(str(proxy.get("server")), Integer.parseInt(str(proxy.get("port"))));
                }
            }
            JSONObject model = group(config, current);
            if (model == null) break;
            current = model.getString("now");
        }
        throw fail("proxy_not_found");
    }

    private static Map<String, Object> checked(String config, String geodata) throws Exception {
        Map<String, Object> c = parse(config);
        if (list(c, "proxies").isEmpty() && map(c, "proxy-providers").isEmpty()) throw fail("no_proxies");
        JSONObject geo = json(geodata);
        for (Object rule : list(c, "rules")) {
            String kind = str(rule).split(",")[0].trim().toUpperCase();
            if (kind.equals("GEOSITE") && !geo.has("geosite") || kind.equals("GEOIP") && !geo.has("geoip") && !geo.has("mmdb")) {
                throw fail("rule_preset_unavailable");
            }
        }
        return c;
    }

    private static Map<String, Object> merge(String config, String mode, String rules, String dns) throws Exception {
        Map<String, Object> c = parse(config);
        if (!mode.isEmpty()) c.put("mode", mode);
        List<Object> merged = new ArrayList<>();
        for (JSONObject rule : enabled(rules)) {
            merged.add(rule.getString("kind") + "," + rule.getString("value") + "," + rule.getString("target"));
        }
        if (!merged.isEmpty()) {
            merged.addAll(list(c, "rules"));
            c.put("rules", merged);
        }
        if (!dns.isEmpty()) {
            JSONObject settings = new JSONObject(dns);
            Map<String, Object> section = new LinkedHashMap<>();
            section.put("enable", true);
            section.put("enhanced-mode", settings.getString("mode"));
            section.put("nameserver", strings(settings.getJSONArray("servers")));
            section.put("default-nameserver", strings(settings.getJSONArray("bootstrap")));
            section.put("proxy-server-nameserver", strings(settings.getJSONArray("proxyServers")));
            Map<String, Object> policies = new LinkedHashMap<>();
            JSONArray array = settings.getJSONArray("policies");
            for (int i = 0; i < array.length(); i++) {
                JSONObject policy = array.getJSONObject(i);
                policies.put((policy.getBoolean("subdomains") ? "+." : "") + policy.getString("domain"), strings(policy.getJSONArray("servers")));
            }
            if (!policies.isEmpty()) section.put("nameserver-policy", policies);
            section.put("fake-ip-filter", strings(settings.getJSONArray("fakeIPFilter")));
            c.put("dns", section);
        }
        return c;
    }

    private static List<JSONObject> enabled(String rules) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = new JSONArray(rules.isEmpty() ? "[]" : rules);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getBoolean("enabled")) out.add(array.getJSONObject(i));
        }
        return out;
    }

    private static Set<String> targets(Map<String, Object> config) {
        Set<String> targets = new LinkedHashSet<>();
        for (Map<String, Object> group : maps(config, "proxy-groups")) targets.add(str(group.get("name")));
        for (Map<String, Object> proxy : maps(config, "proxies")) targets.add(str(proxy.get("name")));
        targets.add("DIRECT");
        targets.add("REJECT");
        return targets;
    }

    private static JSONArray groups(Map<String, Object> config, Map<String, String> selected) throws Exception {
        JSONArray out = new JSONArray();
        for (Map<String, Object> group : maps(config, "proxy-groups")) {
            String name = str(group.get("name"));
            List<String> all = strings(list(group, "proxies"));
            String now = selected.containsKey(name) ? selected.get(name) : all.isEmpty() ? "" : all.get(0);
            out.put(new JSONObject().put("name", name).put("type", str(group.get("type")))
                    .put("selectable", "select".equals(group.get("type"))).put("all", new JSONArray(all)).put("now", now));
        }
        return out;
    }

    private static JSONObject group(Map<String, Object> config, String name) throws Exception {
        JSONArray groups = groups(config, live);
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("name").equals(name)) return groups.getJSONObject(i);
        }
        return null;
    }

    // Each http provider as {kind, name, entry}; a file provider is refused.
    private static List<Object[]> providers(Map<String, Object> config) throws Exception {
        List<Object[]> out = new ArrayList<>();
        for (String kind : PROVIDERS) {
            for (Map.Entry<String, Object> entry : map(config, kind + "s").entrySet()) {
                Map<String, Object> provider = entry.getValue() instanceof Map ? cast(entry.getValue()) : new LinkedHashMap<>();
                if ("file".equals(provider.get("type"))) throw fail("local_resource_not_supported:" + entry.getKey());
                if ("http".equals(provider.get("type"))) out.add(new Object[] {kind, entry.getKey(), provider});
            }
        }
        return out;
    }

    // Share links (one a line, or their base64): one proxy per link and a select group PROXY.
    private static Map<String, Object> fromLinks(String source, JSONArray changes) throws Exception {
        List<String> lines = links(source);
        if (lines == null) throw fail("invalid_config");
        List<Object> proxies = new ArrayList<>();
        List<Object> names = new ArrayList<>();
        for (String line : lines) {
            int split = line.indexOf("://");
            String type = split > 0 ? line.substring(0, split).toLowerCase() : "";
            String rest = line.substring(split + 3);
            String name = "";
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                try {
                    name = URLDecoder.decode(rest.substring(hash + 1).replace("+", "%2B"), "UTF-8").trim();
                } catch (IllegalArgumentException e) {
                    name = rest.substring(hash + 1).trim();
                }
                rest = rest.substring(0, hash);
            }
            String host = rest.split("[/?]", 2)[0];
            host = host.substring(host.lastIndexOf('@') + 1);
            int colon = host.lastIndexOf(':');
            String server = colon > 0 ? host.substring(0, colon).replace("[", "").replace("]", "") : "";
            String port = colon > 0 ? host.substring(colon + 1) : "";
            if (!LINK_TYPES.contains(type) || server.isEmpty() || !port.matches("\\d{1,5}")) {
                changes.put(new JSONObject().put("code", "link_unsupported").put("subject", name.isEmpty() ? type : name).put("detail", type));
                continue;
            }
            if (name.isEmpty()) name = server + ":" + port;
            String unique = name;
            for (int n = 2; names.contains(unique); n++) unique = name + " " + n;
            Map<String, Object> proxy = new LinkedHashMap<>();
            proxy.put("name", unique);
            proxy.put("type", type);
            proxy.put("server", server);
            proxy.put("port", Integer.parseInt(port));
            proxies.add(proxy);
            names.add(unique);
        }
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("name", "PROXY");
        group.put("type", "select");
        group.put("proxies", names);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("proxies", proxies);
        config.put("proxy-groups", List.of(group));
        config.put("rules", List.of("MATCH,PROXY"));
        return config;
    }

    // The non-empty lines of share-link text (plain or base64), or null when it holds no link.
    private static List<String> links(String source) {
        String text = source.trim();
        if (!text.contains("://")) {
            try {
                text = new String(Base64.getMimeDecoder().decode(text.replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        List<String> lines = text.lines().map(String::trim).filter(l -> !l.isEmpty()).toList();
        return lines.stream().anyMatch(l -> l.matches("[A-Za-z][A-Za-z0-9+.-]*://\\S*")) ? lines : null;
    }

    private static Map<String, Object> parse(String text) throws Exception {
        Map<String, Object> config = parseOrNull(text);
        if (config == null) throw fail("invalid_config");
        return config;
    }

    private static Map<String, Object> parseOrNull(String text) {
        try {
            Object value = new Yaml(new SafeConstructor(new LoaderOptions())).load(text);
            return value instanceof Map ? cast(value) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The one YAML output form, so that the same inputs always give the same bytes.
    private static String dump(Map<String, Object> config) {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setWidth(4096);
        options.setSplitLines(false);
        options.setLineBreak(DumperOptions.LineBreak.UNIX);
        return new Yaml(options).dump(config);
    }

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text == null || text.isEmpty() ? "{}" : text);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> map(Map<String, Object> owner, String key) {
        return owner.get(key) instanceof Map ? cast(owner.get(key)) : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> owner, String key) {
        return owner.get(key) instanceof List ? (List<Object>) owner.get(key) : new ArrayList<>();
    }

    private static List<Map<String, Object>> maps(Map<String, Object> owner, String key) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object item : list(owner, key)) if (item instanceof Map) out.add(cast(item));
        return out;
    }

    private static List<String> strings(List<?> values) {
        List<String> out = new ArrayList<>();
        for (Object value : values) out.add(str(value));
        return out;
    }

    private static List<String> strings(JSONArray array) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
