// Stand-in for the TV guide's REST backend, which cannot be had here: a small JDK-only HTTP
// server (com.sun.net.httpserver) that computes every answer from its data file
// (stubs/tvguide-api/tvguide-data.txt, format described at its top) and the clock.
// Alerts and push tokens live in memory per server instance.
package tvguide.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

/**
 * Serves a TV guide over local HTTP, building each program from a channel, a UTC day and a slot
 * index. load reads pipe-separated records and requires a channel's slots to run back to back from
 * 00:00 to 24:00, so a non-empty line-up covers every minute and find() can rebuild a program from
 * the last twelve characters of its id (yyyyMMddHHmm). handle strips /rest/, decodes the path and
 * query, and route picks the endpoint by path and method; an HttpError becomes its status with an
 * error object, and any other exception becomes a 500. The per-token alert maps are only touched
 * while holding the alerts map's lock.
 */
public final class TvGuideApiServer {
    /** Default data file, relative to the working directory (the project root). */
    public static final String DEFAULT_DATA = "stubs/tvguide-api/tvguide-data.txt";
    /** Themes hold upcoming programs up to the end of the UTC day this many days ahead. */
    public static final int THEME_DAYS_AHEAD = 3;

    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ID_DAY =
            DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);
    private static final int DAY_MINUTES = 24 * 60;
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private record Channel(String id, String name, String image, List<Slot> slots) {}

    private record Slot(int start, int end, String title, Map<String, String> fields) {}

    private record Theme(String id, String name, String image, Set<String> keys) {}

    private record Program(Channel ch, LocalDate day, int index) {
        Slot slot() { return ch.slots.get(index); }
        Instant start() { return day.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds(60L * slot().start); }
        Instant end() { return day.atStartOfDay(ZoneOffset.UTC).toInstant().plusSeconds(60L * slot().end); }
        String id() {
            return ch.id + ID_DAY.format(day) + String.format("%02d%02d", slot().start / 60, slot().start % 60);
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        HttpError(int status, String message) { super(message); this.status = status; }
    }

    private final List<Channel> channels = new ArrayList<>();
    private final Map<String, Channel> channelsById = new HashMap<>();
    private final List<Theme> themes = new ArrayList<>();
    private String requiredVersion = "1.0.0";
    private String recommendedVersion = "1.0.0";
    private final Clock clock;
    private final HttpServer server;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, LinkedHashMap<String, Boolean>> alerts = new HashMap<>(); // guarded by itself
    private final Map<String, byte[]> pngs = new ConcurrentHashMap<>();

    private TvGuideApiServer(int port, Path dataFile, Clock clock) throws IOException {
        this.clock = clock;
        load(dataFile == null ? Paths.get(DEFAULT_DATA) : dataFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(6, r -> {
            Thread t = new Thread(r, "tvguide-api");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static TvGuideApiServer start(int port, Path dataFile) throws IOException {
        return start(port, dataFile, Clock.systemUTC());
    }

    /** As {@link #start(int, Path)}, with the clock that decides "now" (for tests). */
    public static TvGuideApiServer start(int port, Path dataFile, Clock clock) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        return new TvGuideApiServer(port, dataFile, clock);
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/rest"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public Set<String> registeredTokens() { return Set.copyOf(tokens); }

    /** Program ids of that token's alerts, in insertion order (empty when none). */
    public List<String> alertProgramIds(String token) {
        synchronized (alerts) {
            Map<String, Boolean> m = alerts.get(token);
            return m == null ? List.of() : List.copyOf(m.keySet());
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TvGuideApiServer s = start(port, args.length > 1 ? Paths.get(args[1]) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.baseUrl());
        System.out.flush();
        new CountDownLatch(1).await();
    }

    // ---------------------------------------------------------------- data file

    private void load(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        Map<String, List<String[]>> slotLines = new LinkedHashMap<>();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\|", -1);
            for (int i = 0; i < p.length; i++) p[i] = p[i].strip();
            String where = file + ":" + (n + 1) + ": ";
            switch (p[0]) {
                case "version" -> {
                    need(p, 3, where);
                    requiredVersion = p[1];
                    recommendedVersion = p[2];
                }
                case "channel" -> {
                    need(p, 4, where);
                    if (!p[1].matches("[a-z0-9]+") || channelsById.containsKey(p[1]))
                        throw new IOException(where + "bad or repeated channel id " + p[1]);
                    Channel c = new Channel(p[1], p[2], p[3], new ArrayList<>());
                    channels.add(c);
                    channelsById.put(c.id, c);
                }
                case "theme" -> {
                    need(p, 5, where);
                    if (!p[1].matches("[A-Za-z0-9]+")) throw new IOException(where + "bad theme id " + p[1]);
                    Set<String> keys = new LinkedHashSet<>();
                    for (String k : p[4].split(",")) if (!k.isBlank()) keys.add(k.strip().toLowerCase(Locale.ROOT));
                    themes.add(new Theme(p[1], p[2], p[3], keys));
                }
                case "slot" -> {
                    need(p, 5, where);
                    if (!channelsById.containsKey(p[1])) throw new IOException(where + "unknown channel " + p[1]);
                    String[] q = Arrays.copyOf(p, p.length + 1);
                    q[p.length] = where;
                    slotLines.computeIfAbsent(p[1], k -> new ArrayList<>()).add(q);
                }
                default -> throw new IOException(where + "unknown record " + p[0]);
            }
        }
        for (Channel c : channels) {
            int expected = 0;
            for (String[] p : slotLines.getOrDefault(c.id, List.of())) {
                String where = p[p.length - 1];
                if (!p[2].matches("\\d\\d:\\d\\d")) throw new IOException(where + "bad start " + p[2]);
                int start = Integer.parseInt(p[2].substring(0, 2)) * 60 + Integer.parseInt(p[2].substring(3));
                int length;
                try {
                    length = Integer.parseInt(p[3]);
                } catch (NumberFormatException e) {
                    throw new IOException(where + "bad length " + p[3]);
                }
                if (start != expected || length <= 0 || expected >= DAY_MINUTES)
                    throw new IOException(where + "slot must start at "
                            + String.format("%02d:%02d", expected / 60, expected % 60) + " (no gap, no overlap)");
                Map<String, String> f = new HashMap<>();
                for (int i = 5; i < p.length - 1; i++) {
                    int eq = p[i].indexOf('=');
                    if (eq <= 0) throw new IOException(where + "expected key=value: " + p[i]);
                    f.put(p[i].substring(0, eq).strip(), p[i].substring(eq + 1).strip());
                }
                if (f.containsKey("rating") && !f.get("rating").matches("[0-5]"))
                    throw new IOException(where + "rating must be 0-5");
                expected = Math.min(start + length, DAY_MINUTES);
                c.slots.add(new Slot(start, expected, p[4], f));
            }
            if (!c.slots.isEmpty() && expected != DAY_MINUTES) throw new IOException(file + ": line-up of " + c.id + " does not reach 24:00");
        }
    }

    private static void need(String[] p, int n, String where) throws IOException {
        if (p.length < n) throw new IOException(where + "expected at least " + n + " fields");
    }

    // ---------------------------------------------------------------- model

    private Program at(Channel c, Instant t) {
        LocalDate day = LocalDate.ofInstant(t, ZoneOffset.UTC);
        int minute = (int) ((t.getEpochSecond() - day.atStartOfDay(ZoneOffset.UTC).toEpochSecond()) / 60);
        for (int i = 0; i < c.slots.size(); i++) {
            if (c.slots.get(i).start <= minute && minute < c.slots.get(i).end) return new Program(c, day, i);
        }
        throw new IllegalStateException("line-up gap");
    }

    private static Program next(Program p) {
        return p.index + 1 < p.ch.slots.size() ? new Program(p.ch, p.day, p.index + 1)
                : new Program(p.ch, p.day.plusDays(1), 0);
    }

    private static List<Program> day(Channel c, LocalDate day) {
        List<Program> list = new ArrayList<>();
        for (int i = 0; i < c.slots.size(); i++) list.add(new Program(c, day, i));
        return list;
    }

    /** The program with that id, or null. Ids are channel id + yyyyMMdd + HHmm. */
    private Program find(String id) {
        if (id == null || id.length() <= 12 || !id.matches("[a-z0-9]+")) return null;
        int n = id.length();
        Channel c = channelsById.get(id.substring(0, n - 12));
        if (c == null) return null;
        try {
            LocalDate day = LocalDate.parse(id.substring(n - 12, n - 4), ID_DAY);
            int hh = Integer.parseInt(id.substring(n - 4, n - 2)), mm = Integer.parseInt(id.substring(n - 2));
            if (hh >= 24 || mm >= 60) return null;
            int minute = hh * 60 + mm;
            for (int i = 0; i < c.slots.size(); i++) if (c.slots.get(i).start == minute) return new Program(c, day, i);
        } catch (DateTimeParseException | NumberFormatException e) {
            return null;
        }
        return null;
    }

    private static boolean matches(Theme t, Program p) {
        String label = p.slot().fields.get("label"), genre = p.slot().fields.get("genre");
        return label != null && t.keys.contains(label.toLowerCase(Locale.ROOT))
                || genre != null && t.keys.contains(genre.toLowerCase(Locale.ROOT));
    }

    /** Upcoming programs of a theme: start after now, before the end of the UTC day THEME_DAYS_AHEAD ahead. */
    private List<Program> themePrograms(Theme t) {
        Instant now = clock.instant();
        LocalDate today = LocalDate.ofInstant(now, ZoneOffset.UTC);
        Instant horizon = today.plusDays(THEME_DAYS_AHEAD + 1L).atStartOfDay(ZoneOffset.UTC).toInstant();
        List<Program> list = new ArrayList<>();
        for (LocalDate d = today; d.isBefore(today.plusDays(THEME_DAYS_AHEAD + 1L)); d = d.plusDays(1)) {
            for (Channel c : channels) {
                for (Program p : day(c, d)) {
                    if (p.start().isAfter(now) && p.start().isBefore(horizon) && matches(t, p)) list.add(p);
                }
            }
        }
        list.sort(Comparator.comparing(Program::start)); // stable: channel order on equal starts
        return list;
    }

    private Theme theme(String idOrName) {
        for (Theme t : themes) if (t.id.equals(idOrName)) return t;
        for (Theme t : themes) if (t.name.equalsIgnoreCase(idOrName) || t.id.equalsIgnoreCase(idOrName)) return t;
        return null;
    }

    // ---------------------------------------------------------------- JSON shapes

    private String image(String name) { return baseUrl() + "/images/" + name; }

    /** An ordered JSON object from key, value pairs (values may be null). */
    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private Map<String, Object> json(Program p) {
        Slot s = p.slot();
        Map<String, String> f = s.fields;
        String slug = s.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        List<String> names = new ArrayList<>();
        for (Theme t : themes) if (matches(t, p)) names.add(t.name);
        List<Object> cast = new ArrayList<>();
        for (String entry : f.getOrDefault("cast", "").split(";")) {
            entry = entry.strip();
            if (entry.length() < 3 || entry.charAt(1) != ':') continue;
            String type = switch (entry.charAt(0)) {
                case 'D' -> "DIRECTOR";
                case 'P' -> "PRESENTOR";
                default -> "ACTOR";
            };
            String full = entry.substring(2).strip();
            int sp = full.indexOf(' ');
            cast.add(obj("first_name", sp < 0 ? full : full.substring(0, sp),
                    "last_name", sp < 0 ? "" : full.substring(sp + 1), "type", type));
        }
        return obj("id", p.id(), "title", s.title, "alternative_title", f.get("alt"),
                "description", f.get("desc"), "list_description", f.getOrDefault("list", f.get("desc")),
                "start_time", TIME.format(p.start()), "end_time", TIME.format(p.end()),
                "image", image(f.getOrDefault("image", p.ch.id + "-" + slug)),
                "tip", Boolean.parseBoolean(f.get("tip")), "is_broadcast", true, "broadcaster_id", p.ch.id,
                "season_id", f.get("season"), "review", f.get("review"), "synopsis", f.get("synopsis"),
                "tagline", f.get("tagline"), "label", f.get("label"), "genre", f.get("genre"),
                "rating", Integer.parseInt(f.getOrDefault("rating", "0")), "themes", names, "cast", cast);
    }

    private Map<String, Object> json(Theme t, boolean withPrograms) {
        List<Program> ps = themePrograms(t);
        Map<String, Object> m = obj("id", t.id, "name", t.name, "image", image(t.image), "count", ps.size());
        if (withPrograms) m.put("programs", ps.stream().map(this::json).toList());
        return m;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (!path.startsWith("/rest/")) throw new HttpError(404, "not found");
            List<String> seg = new ArrayList<>();
            for (String s : path.substring(6).split("/")) if (!s.isEmpty()) seg.add(decode(s));
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            route(ex, ex.getRequestMethod().toUpperCase(Locale.ROOT), seg, query);
        } catch (HttpError e) {
            safeSend(ex, e.status, Map.of("error", e.getMessage()));
        } catch (Exception e) {
            safeSend(ex, 500, Map.of("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String method, List<String> seg, Map<String, String> q) throws IOException {
        String p = String.join("/", seg);
        int n = seg.size();
        if (p.equals("broadcasters")) {
            get(method);
            send(ex, 200, channels.stream().map(c -> obj("id", c.id, "name", c.name, "image", image(c.image))).toList());
        } else if (n == 3 && seg.get(0).equals("broadcasters") && seg.get(2).equals("programs")) {
            get(method);
            LocalDate day;
            try {
                day = LocalDate.parse(q.getOrDefault("date", ""));
            } catch (DateTimeParseException e) {
                throw new HttpError(400, "date=yyyy-MM-dd required");
            }
            Channel c = channelsById.get(seg.get(1));
            if (c == null) throw new HttpError(404, "unknown broadcaster");
            send(ex, 200, day(c, day).stream().map(this::json).toList());
        } else if (p.equals("now")) {
            get(method);
            Instant now = clock.instant();
            send(ex, 200, channels.stream().filter(c -> !c.slots.isEmpty()).map(c -> at(c, now))
                    .map(cur -> obj("broadcaster_id", cur.ch.id, "current", json(cur), "next", json(next(cur)))).toList());
        } else if (n == 2 && seg.get(0).equals("programs")) {
            get(method);
            Program pr = find(seg.get(1));
            if (pr == null) throw new HttpError(404, "unknown program");
            send(ex, 200, json(pr));
        } else if (p.equals("themes")) {
            get(method);
            send(ex, 200, themes.stream().map(t -> json(t, false)).toList());
        } else if (n == 2 && seg.get(0).equals("themes")) {
            get(method);
            Theme t = theme(seg.get(1));
            if (t == null) throw new HttpError(404, "unknown theme");
            send(ex, 200, json(t, true));
        } else if (p.equals("meta/uaid")) {
            get(method);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32; i++) sb.append(ALNUM.charAt(random.nextInt(ALNUM.length())));
            send(ex, 200, Map.of("uaid", sb.toString()));
        } else if (p.equals("meta/android/version")) {
            get(method);
            send(ex, 200, obj("required_version", requiredVersion, "recommended_version", recommendedVersion));
        } else if (p.equals("account/notifications/token")) {
            if (!method.equals("POST")) throw new HttpError(405, "POST only");
            Map<String, String> f = new HashMap<>(q);
            f.putAll(form(body(ex)));
            String token = f.get("push_token");
            if (token == null || token.isBlank()) throw new HttpError(400, "push_token required");
            tokens.add(token);
            send(ex, 200, Map.of());
        } else if (p.equals("account/notifications") && method.equals("POST")) {
            notification(ex);
        } else if (p.equals("account/notifications") && method.equals("GET")) {
            String token = q.get("push_token");
            if (token == null || token.isBlank()) throw new HttpError(400, "push_token required");
            Map<String, Boolean> mine;
            synchronized (alerts) {
                mine = new LinkedHashMap<>(alerts.getOrDefault(token, new LinkedHashMap<>()));
            }
            Instant now = clock.instant();
            List<Program> upcoming = new ArrayList<>();
            for (String id : mine.keySet()) {
                Program pr = find(id);
                if (pr != null && pr.start().isAfter(now)) upcoming.add(pr);
            }
            upcoming.sort(Comparator.comparing(Program::start));
            send(ex, 200, upcoming.stream().map(pr -> obj("program_id", pr.id(), "broadcaster_id", pr.ch.id,
                    "title", pr.slot().title, "start_time", TIME.format(pr.start()), "recurring", mine.get(pr.id()))).toList());
        } else if (p.equals("account/notifications")) {
            throw new HttpError(405, "GET or POST only");
        } else if (n == 2 && seg.get(0).equals("images")) {
            get(method);
            png(ex, seg.get(1), q.getOrDefault("preset", ""));
        } else {
            throw new HttpError(404, "not found");
        }
    }

    private void notification(HttpExchange ex) throws IOException {
        Map<?, ?> body;
        try {
            Object o = Json.parse(body(ex));
            if (!(o instanceof Map<?, ?> m)) throw new IllegalArgumentException("not an object");
            body = m;
        } catch (RuntimeException e) {
            throw new HttpError(400, "unreadable body: " + e.getMessage());
        }
        Object token = body.get("push_token"), action = body.get("action"), id = body.get("program_id");
        if (!(token instanceof String) || ((String) token).isBlank()) throw new HttpError(400, "push_token required");
        if (!"CREATE".equals(action) && !"DELETE".equals(action)) throw new HttpError(400, "action must be CREATE or DELETE");
        Program pr = find(id == null ? null : String.valueOf(id));
        if (pr == null) throw new HttpError(404, "unknown program");
        boolean recurring = Boolean.parseBoolean(String.valueOf(body.get("recurring")));
        synchronized (alerts) {
            LinkedHashMap<String, Boolean> mine = alerts.computeIfAbsent((String) token, k -> new LinkedHashMap<>());
            if (action.equals("CREATE")) mine.put(pr.id(), recurring);
            else mine.remove(pr.id());
        }
        send(ex, 200, Map.of());
    }

    private void png(HttpExchange ex, String name, String preset) throws IOException {
        if (!name.matches("[A-Za-z0-9._-]+")) throw new HttpError(404, "unknown image");
        boolean banner = preset.toLowerCase(Locale.ROOT).contains("banner");
        byte[] bytes = pngs.computeIfAbsent(name + (banner ? "#banner" : ""), k -> {
            int w = banner ? 320 : 64, h = banner ? 120 : 64, hash = name.hashCode() * 0x9E3779B1;
            int rgb = Color.HSBtoRGB((hash >>> 8 & 0xffff) / 65536f, 0.45f + (hash & 0x3f) / 256f, 0.75f);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            int[] px = new int[w * h];
            Arrays.fill(px, rgb);
            img.setRGB(0, 0, w, h, px, 0, w);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void get(String method) {
        if (!method.equals("GET")) throw new HttpError(405, "GET only");
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "bad escape");
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private void safeSend(HttpExchange ex, int status, Object body) {
        try {
            send(ex, status, body);
        } catch (IOException | RuntimeException ignored) {
            // headers already sent or client gone
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        List<String> ae = ex.getRequestHeaders().get("Accept-Encoding");
        if (ae != null && String.join(",", ae).toLowerCase(Locale.ROOT).contains("gzip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(bytes);
            }
            bytes = out.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
