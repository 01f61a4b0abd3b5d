// Stand-in for the native core (the Go library behind net.zalsarex.mihomocore, not in this
// repository): a Robolectric shadow doing the work of shared/core-standin.md from its inputs. Not the
// core's code and no proxy engine. Parameters are named as callers pass them (the binding's names are
// wrong); failures throw an Exception whose message is one of the project's codes.
package standin.core;

import java.io.File;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import net.zalsarex.mihomocore.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.*;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

@Implements(value = Mihomocore.class, isInAndroidSdk = false)
public class ShadowMihomocore {
    private static final Set<String> LINK_TYPES = Set.of("ss", "vmess", "vless", "trojan", "hysteria2", "tuic", "socks5", "http");
    // The default address of geodata that a config's geox-url does not name (no real host).
    private static final String GEODATA_URL = "https://geodata.invalid/";

    // The running session; the byte counts are what the stand-in's own probes moved in it.
    private static Map<String, Object> running;
    private static final Map<String, String> live = new LinkedHashMap<>();
    private static SocketProtector protector;
    private static long uploaded, downloaded, resets;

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
        var config = parseOrNull(source);
        if (config == null && links(source) == null) throw fail("invalid_config");
        var resources = new JSONArray();
        for (Object[] provider : config == null ? List.<Object[]>of() : providers(config)) {
            var entry = cast(provider[2]);
            var spec = new JSONObject().put("kind", provider[0]).put("name", provider[1])
                    .put("interval", entry.get("interval") instanceof Number ? entry.get("interval") : 0);
            for (String key : List.of("url", "behavior", "format")) spec.put(key, str(entry.get(key)));
            if (entry.get("header") instanceof Map) spec.put("headers", new JSONObject(cast(entry.get("header"))));
            resources.put(spec);
        }
        for (String kind : config == null ? Set.<String>of() : geodata(config)) {
            Object url = map(config, "geox-url").get(kind);
            resources.put(new JSONObject().put("kind", kind).put("name", "").put("url", url == null ? GEODATA_URL + kind : str(url)));
        }
        return new JSONObject().put("resources", resources).toString();
    }

    @Implementation
    protected static Compilation compileSource(String source, String pins) throws Exception {
        var config = parseOrNull(source);
        var changes = new JSONArray();
        if (config == null) config = fromLinks(source, changes);
        var paths = json(pins);
        for (Object[] provider : providers(config)) {
            String key = provider[0] + ":" + provider[1];
            if (!paths.has(key)) throw fail("resource_missing:" + key);
            cast(provider[2]).put("path", paths.getString(key));
        }
        if (list(config, "proxies").isEmpty() && map(config, "proxy-providers").isEmpty()) throw fail("no_proxies");
        var result = new Compilation();
        result.setWorking(dump(config));
        result.setNodes(list(config, "proxies").size());
        result.setChanges(changes.toString());
        return result;
    }

    @Implementation
    protected static void validate(String config, String geodata) throws Exception {
        checked(config, geodata);
    }

    @Implementation
    protected static String configGroups(String config, String geodata) throws Exception {
        return new JSONObject().put("groups", groups(checked(config, geodata), Map.of())).toString();
    }

    @Implementation
    protected static String appliedRoutingSettings(String config, String mode, String rules, String dns) throws Exception {
        return dump(merge(config, mode, rules, dns));
    }

    @Implementation
    protected static String withRoutingSettings(String config, String mode, String rules, String geodata, String dns) throws Exception {
        var merged = merge(config, mode, rules, dns);
        var targets = targets(merged);
        for (JSONObject rule : enabled(rules)) {
            if (!targets.contains(rule.getString("target"))) throw fail("rule_target_missing");
        }
        String text = dump(merged);
        checked(text, geodata);
        return text;
    }

    @Implementation
    protected static String routingMode(String config) throws Exception {
        return mode(parse(config));
    }

    @Implementation
    protected static String routingOptions(String config, String geodata) throws Exception {
        var c = parse(config);
        var presets = new LinkedHashMap<String, JSONObject>();
        for (Object rule : list(c, "rules")) {
            String[] parts = str(rule).split(",");
            String kind = parts[0].trim().toUpperCase();
            if (parts.length > 1 && (kind.equals("GEOSITE") || kind.equals("GEOIP"))) {
                String value = parts[1].trim(), id = kind.toLowerCase() + ":" + value;
                presets.put(id, new JSONObject().put("id", id).put("kind", kind).put("value", value).put("label", value).put("source", "config"));
            }
        }
        return new JSONObject().put("targets", new JSONArray(targets(c))).put("presets", new JSONArray(presets.values())).toString();
    }

    @Implementation
    protected static String dnsView(String config) throws Exception {
        var dns = map(parse(config), "dns");
        return new JSONObject().put("mode", str(dns.get("enhanced-mode"))).put("servers", new JSONArray(list(dns, "nameserver")))
                .put("bootstrap", new JSONArray(list(dns, "default-nameserver")))
                .put("proxyServers", new JSONArray(list(dns, "proxy-server-nameserver")))
                .put("policyCount", map(dns, "nameserver-policy").size()).put("filterCount", list(dns, "fake-ip-filter").size())
                .put("fallbackCount", list(dns, "fallback").size()).toString();
    }

    /**
     * tunFd is never read and no packets pass, whereas mihomo's TUN inbound reads and writes the
     * device it is given.
     */
    @Implementation
    protected static synchronized void start(String config, String selections, String geodata, long tunFd, SocketProtector socketProtector) throws Exception {
        var c = checked(config, geodata);
        reset();
        running = c;
        select(selections);
        protector = socketProtector;
    }

    @Implementation
    protected static synchronized void reload(String config, String selections, String geodata, long deadlineMs) throws Exception {
        if (running == null) throw fail("core_not_initialized");
        var c = checked(config, geodata);
        if (System.currentTimeMillis() > deadlineMs) throw fail("apply_timeout");
        running = c;
        live.clear();
        select(selections);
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
        var model = group(runningConfig(), group);
        if (model == null) throw fail("group_not_found");
        if (!model.getBoolean("selectable")) throw fail("group_not_selectable");
        if (!strings(model, "all").contains(proxy)) throw fail("proxy_not_found");
        live.put(group, proxy);
    }

    @Implementation
    protected static synchronized String liveGroups() throws Exception {
        return new JSONObject().put("groups", groups(runningConfig(), live)).toString();
    }

    @Implementation
    protected static synchronized String diagnosticView() throws Exception {
        var targets = new JSONArray();
        var groups = groups(runningConfig(), live);
        for (int i = 0; i < groups.length(); i++) {
            var group = groups.getJSONObject(i);
            targets.put(new JSONObject().put("id", group.getString("name")).put("current", group.getString("now")));
        }
        return new JSONObject().put("mode", mode(running)).put("targets", targets).put("choices", new JSONObject(live).toString()).toString();
    }

    /**
     * Times only a TCP connect to the proxy's server:port, with no proxy handshake and no URL;
     * mihomo's delay test requests a URL through the proxy.
     */
    @Implementation
    protected static String testDelay(String proxy, long timeoutMs) throws Exception {
        var address = endpoint(proxy);
        long started = System.nanoTime();
        try (var socket = new Socket()) {
            socket.connect(address, (int) timeoutMs);
        } catch (IOException e) {
            throw fail(e instanceof SocketTimeoutException ? "timeout" : "connect_failed");
        }
        return String.valueOf((System.nanoTime() - started) / 1_000_000);
    }

    // An absolute-form HTTP proxy GET sent to the proxy's server:port, never to the url's host.
    @Implementation
    protected static ConnectivityResult checkConnectivity(String proxy, String url) throws Exception {
        var address = endpoint(proxy);
        // Every proxy type, socks5 or vless alike, is spoken to as an HTTP proxy; mihomo would use
        // that type's own protocol.
        byte[] request = ("GET " + url + " HTTP/1.1\r\nHost: " + URI.create(url).getRawAuthority() + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8);
        long started = System.nanoTime();
        String response = "", failure = "";
        try (var socket = new Socket()) {
            socket.connect(address, 10_000);
            socket.setSoTimeout(10_000);
            socket.getOutputStream().write(request);
            response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            count(request.length, response.length());
        } catch (IOException e) {
            failure = e instanceof SocketTimeoutException ? "timeout" : "connect_failed";
        }
        String[] status = response.split("\r\n", 2)[0].split(" ");
        long code = status.length > 1 && status[0].startsWith("HTTP/") && status[1].matches("\\d{3}") ? Long.parseLong(status[1]) : 0;
        if (failure.isEmpty() && (code < 200 || code >= 400)) failure = code == 0 ? "bad_response" : "http_status";
        var result = new ConnectivityResult();
        result.setDelayMs((System.nanoTime() - started) / 1_000_000);
        result.setStatus(code);
        result.setSuccess(failure.isEmpty());
        result.setFailure(failure);
        return result;
    }

    @Implementation
    protected static synchronized TrafficSnapshot sessionTraffic() {
        var snapshot = new TrafficSnapshot();
        snapshot.setUploaded(uploaded);
        snapshot.setDownloaded(downloaded);
        return snapshot;
    }

    @Implementation
    protected static long verifyResource(String kind, String behavior, String format, String path) throws Exception {
        var file = new File(path);
        if (file.length() == 0) throw fail("invalid_resource");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (kind.equals("rule-provider") && format.equals("text")) {
            return text.lines().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).count();
        }
        String field = kind.equals("proxy-provider") ? "proxies" : kind.equals("rule-provider") ? "payload" : null;
        if (field == null) return 1;
        var content = parseOrNull(text);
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

    private static String mode(Map<String, Object> config) {
        return config.get("mode") == null ? "rule" : str(config.get("mode")).toLowerCase();
    }

    // Takes the stored choices {group: proxy} that the running config still offers.
    private static void select(String selections) throws Exception {
        var wanted = json(selections);
        for (Iterator<String> names = wanted.keys(); names.hasNext(); ) {
            String name = names.next();
            try {
                select(name, wanted.getString(name));
            } catch (Exception ignored) {
            }
        }
    }

    // A proxy's server:port, named directly or as the current member of a group (of groups).
    private static synchronized InetSocketAddress endpoint(String name) throws Exception {
        var config = runningConfig();
        for (int depth = 0; depth < 8; depth++) {
            for (var proxy : maps(config, "proxies")) {
                if (name.equals(str(proxy.get("name")))) return new InetSocketAddress(str(proxy.get("server")), Integer.parseInt(str(proxy.get("port"))));
            }
            var group = group(config, name);
            if (group == null) break;
            name = group.getString("now");
        }
        throw fail("proxy_not_found");
    }

    private static Map<String, Object> checked(String config, String geodata) throws Exception {
        var c = parse(config);
        if (list(c, "proxies").isEmpty() && map(c, "proxy-providers").isEmpty()) throw fail("no_proxies");
        var geo = json(geodata);
        for (Object rule : list(c, "rules")) {
            String kind = str(rule).split(",")[0].trim().toUpperCase();
            if (kind.equals("GEOSITE") && !geo.has("geosite") || kind.equals("GEOIP") && !geo.has("geoip") && !geo.has("mmdb")) {
                throw fail("rule_preset_unavailable");
            }
        }
        return c;
    }

    // The geodata that the rules use: geosite for GEOSITE, mmdb for GEOIP (geoip in geodata-mode).
    private static Set<String> geodata(Map<String, Object> config) {
        var kinds = new LinkedHashSet<String>();
        for (Object rule : list(config, "rules")) {
            String kind = str(rule).split(",")[0].trim().toUpperCase();
            if (kind.equals("GEOSITE")) kinds.add("geosite");
            if (kind.equals("GEOIP")) kinds.add(Boolean.TRUE.equals(config.get("geodata-mode")) ? "geoip" : "mmdb");
        }
        return kinds;
    }

    // Mode when set, enabled user rules ahead of the config's, and the DNS settings as the dns section.
    private static Map<String, Object> merge(String config, String mode, String rules, String dns) throws Exception {
        var c = parse(config);
        if (!mode.isEmpty()) c.put("mode", mode);
        var merged = new ArrayList<Object>();
        for (JSONObject rule : enabled(rules)) merged.add(rule.getString("kind") + "," + rule.getString("value") + "," + rule.getString("target"));
        if (!merged.isEmpty()) {
            merged.addAll(list(c, "rules"));
            c.put("rules", merged);
        }
        if (!dns.isEmpty()) {
            var settings = new JSONObject(dns);
            var policies = new LinkedHashMap<String, Object>();
            var array = settings.getJSONArray("policies");
            for (int i = 0; i < array.length(); i++) {
                var policy = array.getJSONObject(i);
                policies.put((policy.getBoolean("subdomains") ? "+." : "") + policy.getString("domain"), strings(policy, "servers"));
            }
            c.put("dns", ordered("enable", true, "enhanced-mode", settings.getString("mode"), "nameserver", strings(settings, "servers"),
                    "default-nameserver", strings(settings, "bootstrap"), "proxy-server-nameserver", strings(settings, "proxyServers"),
                    "nameserver-policy", policies, "fake-ip-filter", strings(settings, "fakeIPFilter")));
        }
        return c;
    }

    private static List<JSONObject> enabled(String rules) throws Exception {
        var out = new ArrayList<JSONObject>();
        var array = new JSONArray(rules.isEmpty() ? "[]" : rules);
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getBoolean("enabled")) out.add(array.getJSONObject(i));
        }
        return out;
    }

    private static Set<String> targets(Map<String, Object> config) {
        var targets = new LinkedHashSet<String>();
        for (var group : maps(config, "proxy-groups")) targets.add(str(group.get("name")));
        for (var proxy : maps(config, "proxies")) targets.add(str(proxy.get("name")));
        // Only DIRECT and REJECT are added as built-in targets; mihomo also defines built-in
        // policies such as REJECT-DROP and PASS, which are not counted here.
        targets.addAll(List.of("DIRECT", "REJECT"));
        return targets;
    }

    private static JSONArray groups(Map<String, Object> config, Map<String, String> selected) throws Exception {
        var out = new JSONArray();
        for (var group : maps(config, "proxy-groups")) {
            String name = str(group.get("name"));
            var all = list(group, "proxies");
            // For every group type now is the stored choice or else the first member; mihomo's
            // url-test and fallback groups pick their member by delay tests.
            out.put(new JSONObject().put("name", name).put("type", str(group.get("type"))).put("selectable", "select".equals(group.get("type")))
                    .put("all", new JSONArray(all)).put("now", selected.getOrDefault(name, all.isEmpty() ? "" : str(all.get(0)))));
        }
        return out;
    }

    private static JSONObject group(Map<String, Object> config, String name) throws Exception {
        var groups = groups(config, live);
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getString("name").equals(name)) return groups.getJSONObject(i);
        }
        return null;
    }

    // Each http provider as {kind, name, entry}; a file provider is refused.
    private static List<Object[]> providers(Map<String, Object> config) throws Exception {
        var out = new ArrayList<Object[]>();
        for (String kind : List.of("proxy-provider", "rule-provider")) {
            for (var entry : map(config, kind + "s").entrySet()) {
                Object type = entry.getValue() instanceof Map ? cast(entry.getValue()).get("type") : null;
                if ("file".equals(type)) throw fail("local_resource_not_supported:" + entry.getKey());
                if ("http".equals(type)) out.add(new Object[] {kind, entry.getKey(), entry.getValue()});
            }
        }
        return out;
    }

    // One proxy per share link (name from #fragment, type = scheme) and a select group PROXY of them.
    private static Map<String, Object> fromLinks(String source, JSONArray changes) throws Exception {
        var lines = links(source);
        if (lines == null) throw fail("invalid_config");
        var proxies = new ArrayList<Object>();
        var names = new ArrayList<Object>();
        for (String line : lines) {
            String[] parts = line.split("#", 2);
            int scheme = parts[0].indexOf("://");
            String type = scheme > 0 ? parts[0].substring(0, scheme).toLowerCase() : "";
            String name = parts.length > 1 ? decode(parts[1]) : "";
            // User info before @ and anything after / or ? are dropped, so no credentials or
            // transport options are kept; a vmess link in the common base64-JSON form has no
            // host:port here and becomes link_unsupported, while mihomo's converter decodes it.
            String host = parts[0].substring(scheme + 3).split("[/?]", 2)[0].replaceAll(".*@", "");
            int colon = host.lastIndexOf(':');
            String port = host.substring(colon + 1), server = colon > 0 ? host.substring(0, colon).replaceAll("[\\[\\]]", "") : "";
            if (!LINK_TYPES.contains(type) || server.isEmpty() || !port.matches("\\d{1,5}")) {
                changes.put(new JSONObject().put("code", "link_unsupported").put("subject", name.isEmpty() ? type : name).put("detail", type));
                continue;
            }
            if (name.isEmpty()) name = server + ":" + port;
            names.add(name);
            proxies.add(ordered("name", name, "type", type, "server", server, "port", Integer.parseInt(port)));
        }
        return ordered("proxies", proxies, "proxy-groups", List.of(ordered("name", "PROXY", "type", "select", "proxies", names)),
                "rules", List.of("MATCH,PROXY"));
    }

    private static String decode(String fragment) {
        try {
            return URLDecoder.decode(fragment.replace("+", "%2B"), StandardCharsets.UTF_8).trim();
        } catch (IllegalArgumentException e) {
            return fragment.trim();
        }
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
        var lines = text.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        return lines.stream().anyMatch(line -> line.matches("[A-Za-z][A-Za-z0-9+.-]*://\\S*")) ? lines : null;
    }

    private static Map<String, Object> parse(String text) throws Exception {
        var config = parseOrNull(text);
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

    // The one output form, so the same inputs always give the same bytes.
    private static String dump(Map<String, Object> config) {
        var options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setSplitLines(false);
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
        return owner.get(key) instanceof Map ? cast(owner.get(key)) : Map.of();
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Map<String, Object> owner, String key) {
        return owner.get(key) instanceof List ? (List<Object>) owner.get(key) : List.of();
    }

    private static List<Map<String, Object>> maps(Map<String, Object> owner, String key) {
        var out = new ArrayList<Map<String, Object>>();
        for (Object item : list(owner, key)) if (item instanceof Map) out.add(cast(item));
        return out;
    }

    private static Map<String, Object> ordered(Object... pairs) {
        var out = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
        return out;
    }

    private static List<String> strings(JSONObject owner, String key) throws Exception {
        var array = owner.getJSONArray(key);
        var out = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) out.add(array.getString(i));
        return out;
    }

    private static String str(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
