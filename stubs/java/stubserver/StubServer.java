// Stands in for the app's servers: the attendance API, the digits API, the update check and the SMS gateway.
// JDK-only; state is kept in memory, the staff directory is read from stubs/data/employees.txt.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer implements HttpHandler {
    private record Employee(String name, String company, String depart, boolean tourist) {}

    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final LocalTime WORK_START = LocalTime.of(9, 0), WORK_END = LocalTime.of(18, 0);

    private final HttpServer http;
    private final Map<String, Employee> staff = new HashMap<>();
    private double officeLon, officeLat, officeRadius;
    private String version = "1";
    private final Map<String, Set<String>> digits = new HashMap<>();
    private final Map<String, Set<Integer>> steps = new HashMap<>();
    private final Map<String, List<LocalDateTime>> punches = new HashMap<>();
    private final Map<String, String> avatars = new HashMap<>();
    private final Map<String, String> sms = new HashMap<>();
    private final Random random = new Random();

    private StubServer(int port) throws IOException {
        for (String line : Files.readAllLines(Path.of(System.getProperty("stubserver.data", "stubs/data/employees.txt")), UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\s*,\\s*");
            if (f[0].equals("office")) {
                officeLon = Double.parseDouble(f[1]);
                officeLat = Double.parseDouble(f[2]);
                officeRadius = Double.parseDouble(f[3]);
            } else if (f[0].equals("version")) {
                version = f[1];
            } else {
                staff.put(f[0], new Employee(f[1], f[2], f[3], f[4].equals("1")));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("http://127.0.0.1:" + server.port());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/"), out;
            try {
                out = route(path, ex);
            } catch (RuntimeException e) {
                out = reply("501", "参数缺失");
            }
            byte[] bytes = (out == null ? "not found" : out).getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", (path.startsWith("/msg/") || out == null ? "text/plain" : "application/json") + "; charset=utf-8");
            ex.sendResponseHeaders(out == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private String route(String path, HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> parts = type.startsWith("multipart/") ? multipart(body, type) : Map.of();
        if (type.startsWith("application/x-www-form-urlencoded")) q.putAll(form(new String(body, ISO_8859_1)));
        return switch (path) {
            case "/attendance/v1/phone_check" -> phoneCheck(q.get("phone"));
            case "/compound_auth/v1/info/digits" -> digits(q.get("user_name"), q.get("num"));
            case "/attendance/v1/regist" -> regist(parts);
            case "/attendance/v1/login" -> verify(parts, false);
            case "/attendance/v1/attend" -> verify(parts, true);
            case "/attendance/v1/status" -> status(q.get("longitude"), q.get("latitude"));
            case "/attendance/v1/detail" -> detail(q.get("phone"), q.get("from"), q.get("to"));
            case "/attendance/v1/speaker_check" -> speakerCheck(q.get("phone"));
            case "/attendance/v1/upload_photo" -> uploadPhoto(q.get("phone"), q.get("photo"));
            case "/check" -> reply("0", "成功", "version", version);
            case "/msg/send" -> sendSms(q.get("phone"), q.get("msg"));
            case "/msg/sent" -> sms.getOrDefault(q.get("phone"), "");
            default -> null;
        };
    }

    private String phoneCheck(String phone) {
        Employee e = staff.get(phone);
        if (e == null) return reply("1", "该手机号未登记", "phone", phone, "is_regist", false);
        boolean registered = compound(phone);
        return reply("0", registered ? "成功" : "该用户未注册，请先注册", "phone", phone, "name", e.name, "company", e.company,
                "depart", e.depart, "avatar", avatars.getOrDefault(phone, ""), "is_regist", registered, "is_tourist", e.tourist);
    }

    private String digits(String user, String num) {
        List<String> list = new ArrayList<>();
        for (int i = num == null ? 1 : Integer.parseInt(num); i > 0; i--) list.add(String.format("%08d", random.nextInt(100_000_000)));
        digits.computeIfAbsent(user, k -> new HashSet<>()).addAll(list);
        return reply("0", "成功", "digits", list);
    }

    private String regist(Map<String, String> parts) {
        String phone = parts.get("phone");
        int step = Integer.parseInt(parts.getOrDefault("step", "0"));
        boolean face = step >= 1 && step <= 3;
        if (!staff.containsKey(phone)) return reply("1", "该手机号未登记");
        if (step < 1 || step > 5 || !parts.containsKey("speech") || face && !(parts.containsKey("image") && parts.containsKey("face_info")))
            return reply("501", "参数缺失");
        if (!issued(phone, parts.get("content"))) return reply("104", "数字内容不符,请重新尝试");
        if (face && compound(phone)) return reply("-3", "用户已注册");
        steps.computeIfAbsent(phone, k -> new TreeSet<>()).add(step);
        return reply("0", "成功");
    }

    private String verify(Map<String, String> parts, boolean attend) {
        String phone = parts.get("phone");
        boolean voice = parts.containsKey("speech"), face = parts.containsKey("image");
        if (!voice && !face) return reply("501", "参数缺失");
        if (voice && face && !compound(phone)) return reply("702", "声纹或人脸未注册");
        if (!voice && !compound(phone)) return reply("603", "用户人脸未注册");
        if (!face && !voiceRegistered(phone)) return reply("301", "用户声纹未注册");
        if (voice && !issued(phone, parts.get("content"))) return reply("104", "数字内容不符,请重新尝试");
        // The SDK sends "0.0" when the screen gives no location (face and voice attendance): no range check then.
        if (attend && !"0.0".equals(parts.get("longitude")) && distance(parts.get("longitude"), parts.get("latitude")) > officeRadius) return reply("1", "不在考勤范围内");
        LocalDateTime now = LocalDateTime.now();
        if (attend) punches.computeIfAbsent(phone, k -> new ArrayList<>()).add(now);
        return reply("0", "成功", "show_time", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
    }

    private String status(String lon, String lat) {
        double d = distance(lon, lat);
        return d <= officeRadius ? reply("0", "已进入考勤范围")
                : reply("1", String.format("不在考勤范围内，距公司%.0f米", d));
    }

    private String detail(String phone, String from, String to) {
        LocalDate end = day(to), today = LocalDate.now();
        if (end.isAfter(today)) end = today;
        List<Object> days = new ArrayList<>();
        for (LocalDate d = day(from); !d.isAfter(end); d = d.plusDays(1)) {
            List<LocalTime> times = new ArrayList<>();
            for (LocalDateTime t : punches.getOrDefault(phone, List.of())) if (t.toLocalDate().equals(d)) times.add(t.toLocalTime());
            times.sort(null);
            LocalTime first = times.isEmpty() ? null : times.get(0), last = times.size() < 2 ? null : times.get(times.size() - 1);
            days.add(obj("date", d.toString(), "is_working", d.getDayOfWeek().getValue() <= 5, "remark", "",
                    "first", mark(first, first != null && first.isAfter(WORK_START) ? "迟到" : "正常"),
                    "last", mark(last, last != null && last.isBefore(WORK_END) ? "早退" : "正常")));
        }
        return reply("0", "成功", "detail", days);
    }

    private String speakerCheck(String phone) {
        Set<Integer> s = steps.getOrDefault(phone, Set.of());
        List<String> speechIds = new ArrayList<>(), faceIds = new ArrayList<>();
        for (int step : s) (step <= 3 ? faceIds : speechIds).add(String.valueOf(step));
        return reply("0", "成功", "speaker", obj("registered", bool(voiceRegistered(phone)), "speech_id", speechIds),
                "face", obj("registered", bool(compound(phone)), "face_id", faceIds),
                "compound", obj("registered", bool(compound(phone))));
    }

    private String uploadPhoto(String phone, String photo) {
        if (!staff.containsKey(phone)) return reply("1", "该手机号未登记，无法上传头像");
        if (photo == null || photo.isEmpty()) return reply("501", "参数缺失");
        avatars.put(phone, photo);
        return reply("0", "上传成功");
    }

    private String sendSms(String phone, String msg) {
        sms.put(phone, msg);
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ",0";
    }

    private boolean compound(String phone) {
        return steps.getOrDefault(phone, Set.of()).containsAll(List.of(1, 2, 3));
    }

    private boolean voiceRegistered(String phone) {
        return steps.getOrDefault(phone, Set.of()).containsAll(List.of(4, 5));
    }

    private boolean issued(String phone, String content) {
        Set<String> issued = digits.get(phone);
        return issued != null && issued.contains(content);
    }

    private double distance(String lon, String lat) {
        double la1 = Math.toRadians(officeLat), la2 = Math.toRadians(Double.parseDouble(lat));
        double dLa = la2 - la1, dLo = Math.toRadians(Double.parseDouble(lon) - officeLon);
        double h = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private static LocalDate day(String s) {
        String[] f = s.trim().split("-");
        LocalDate first = LocalDate.of(Integer.parseInt(f[0]), Integer.parseInt(f[1]), 1);
        return first.withDayOfMonth(Math.min(Integer.parseInt(f[2]), first.lengthOfMonth()));
    }

    private static Map<String, Object> mark(LocalTime t, String status) {
        return t == null ? obj("time", "", "status", "未打卡")
                : obj("time", t.format(DateTimeFormatter.ofPattern("HH:mm")), "status", status);
    }

    private static String bool(boolean b) {
        return b ? "True" : "False";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : new String(raw.getBytes(ISO_8859_1), UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return map;
    }

    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> parts = new HashMap<>();
        Matcher b = BOUNDARY.matcher(type);
        if (!b.find()) return parts;
        for (String chunk : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
            int h = chunk.indexOf("\r\n\r\n");
            Matcher n = NAME.matcher(h < 0 ? "" : chunk.substring(0, h));
            if (!n.find()) continue;
            String data = chunk.substring(h + 4, chunk.endsWith("\r\n") ? chunk.length() - 2 : chunk.length());
            parts.put(n.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
        }
        return parts;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    private static String reply(String code, String msg, Object... kv) {
        Map<String, Object> map = obj("code", code, "msg", msg);
        map.putAll(obj(kv));
        return json(map);
    }

    private static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof Map<?, ?> m) {
            for (Map.Entry<?, ?> e : m.entrySet()) sb.append(sb.length() == 0 ? "" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return "{" + sb + "}";
        }
        if (v instanceof List<?> l) {
            for (Object o : l) sb.append(sb.length() == 0 ? "" : ",").append(json(o));
            return "[" + sb + "]";
        }
        if (!(v instanceof String s)) return String.valueOf(v);
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return "\"" + sb + "\"";
    }
}
