// Stands in for the shop's API server ("JM API"), which cannot be had here. JDK only; from the
// project root:   java stubs/api/ApiServer.java [port] [data file]   (default 80, stubs/api/shop.json)
// It prints "listening on <port>" when ready and runs until killed (SIGTERM / Ctrl-C).
//
// GET /api/?shop_id=..&module=..[&...] answers 200 with JSON whose string values are URL-encoded
// UTF-8 (the app URL-decodes each one). Modules: coupon, topics, top_image, shop_attribute_info
// (the shop's content, read from the data file on every request, so edits show at once);
// register, customer, customer_update, customer_info, stamp_table, stamp_points, stamp_consume,
// stamp_put (per device_token: member number, profile and stamp card, kept in memory for one run;
// a token seen first is registered then). An unknown module, or no device_token where one is
// needed, answers {"response":{"status":"ng"}}.
// GET /api/img/<name>.png (or /img/<name>.png) serves the PNG files beside the data file; any other
// path gets a tiny HTML page standing in for the shop's own web pages.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
  static final String[] POST_KEYS = {"post_id", "post_title", "post_content", "use", "slug", "post_image",
      "post_date", "start", "end", "coupon_post_title", "repletion"};
  static final String NG = "{\"response\":{\"status\":\"ng\"}}", OK = "{\"response\":{\"status\":\"ok\"}}";

  static class Cell {
    int no, row, column;
    String get = "0", use = "0", display = "", shop = "";
  }

  static class Device {
    String number, date, name = "", sex = "0";
    Map<String, String> values = new HashMap<>();
    List<Cell> card;
  }

  static Path dataFile;
  static Map<String, Object> shop;
  static final Map<String, Device> devices = new HashMap<>();

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
    start(port, Path.of(args.length > 1 ? args[1] : "stubs/api/shop.json"));
    System.out.println("listening on " + port);
  }

  /** Starts a fresh server (no devices) on localhost:port; the caller stops it with stop(0). */
  public static synchronized HttpServer start(int port, Path data) throws Exception {
    dataFile = data;
    devices.clear();
    loadShop();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", ApiServer::handle);
    server.start();
    return server;
  }

  static synchronized void handle(HttpExchange ex) {
    try (ex) {
      String path = ex.getRequestURI().getPath(), type = "application/json; charset=UTF-8";
      Path img = dataFile.toAbsolutePath().getParent().resolve(path.substring(path.lastIndexOf('/') + 1));
      byte[] body;
      int code = 200;
      if (path.matches("(/api)?/img/[\\w.-]+\\.png") && Files.isRegularFile(img)) {
        type = "image/png";
        body = Files.readAllBytes(img);
      } else if (path.matches("/api/?")) {
        String answer = NG;
        try {
          loadShop();
          answer = api(query(ex.getRequestURI().getRawQuery()), ex.getRequestHeaders().getFirst("Host"));
        } catch (Exception e) {
          e.printStackTrace();
        }
        body = answer.getBytes(UTF_8);
      } else {
        type = "text/html; charset=UTF-8";
        code = path.contains("/img/") ? 404 : 200;
        String name = str(shop.get("shop_name"));
        body = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + name + "</title></head><body><h1>"
            + name + "</h1><p>" + path.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>").getBytes(UTF_8);
      }
      ex.getResponseHeaders().set("Content-Type", type);
      ex.sendResponseHeaders(code, body.length);
      ex.getResponseBody().write(body);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @SuppressWarnings("unchecked")
  static String api(Map<String, String> q, String host) {
    String module = q.getOrDefault("module", "");
    List<Object> attributes = list(shop.get("attributes"));
    StringJoiner items = new StringJoiner(",", "[", "]");
    switch (module) {
      case "coupon": case "topics": case "top_image":
        for (Object o : list(shop.get(module))) {
          Map<String, Object> post = (Map<String, Object>) o;
          String image = str(post.get("post_image"));
          if (!image.isEmpty() && !image.startsWith("http")) {
            post.put("post_image", "http://" + (host == null ? "localhost" : host) + "/api/img/" + image);
          }
          items.add(post(post));
        }
        return data(items);
      case "shop_attribute_info":
        for (Object o : attributes) {
          Map<String, Object> a = (Map<String, Object>) o;
          StringJoiner options = new StringJoiner(",", "[", "]");
          for (Object p : list(a.get("attribute_select_option"))) {
            Map<String, Object> option = (Map<String, Object>) p;
            options.add(obj("option_name", str(option.get("option_name")), "attribute_key",
                str(a.get("attribute_key")), "option_value", str(option.get("option_value"))));
          }
          items.add(plus(attribute(a, null), "attribute_select_option", options));
        }
        return "{\"response\":{\"data\":{\"attribute_list\":" + items + "}}}";
      case "register": case "customer": case "customer_update": case "customer_info":
      case "stamp_table": case "stamp_points": case "stamp_consume": case "stamp_put":
        break;
      default:
        return NG;
    }

    String token = q.getOrDefault("device_token", "");
    if (token.isEmpty()) {
      return NG;
    }
    Device d = devices.get(token);
    if (d == null) {
      d = new Device();
      d.number = String.format("%05d", devices.size() + 1);
      d.date = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
      devices.put(token, d);
    }
    switch (module) {
      case "register":
        return OK;
      case "customer":
        return data("[" + post(Map.of("post_id", d.number, "post_title", d.number, "post_date", d.date)) + "]");
      case "customer_update":
        d.name = q.getOrDefault("customer_name", "");
        d.sex = q.getOrDefault("sex", "0");
        for (Object o : attributes) {
          String key = str(((Map<String, Object>) o).get("attribute_key"));
          if (q.containsKey(key)) {
            d.values.put(key, q.get(key));
          }
        }
        return OK;
      case "customer_info":
        for (Object o : attributes) {
          items.add(attribute((Map<String, Object>) o, d));
        }
        return data("[" + plus(obj("customer_name", d.name, "sex", d.sex), "attribute_list", items) + "]");
      case "stamp_table":
        if (d.card == null) {
          int rows = number(q.get("row")), columns = number(q.get("column"));
          if (rows <= 0 || columns <= 0 || rows * columns > 1000) {
            return NG;
          }
          d.card = new ArrayList<>();
          for (int i = 0; i < rows * columns; i++) {
            Cell c = new Cell();
            c.no = i + 1;
            c.row = i / columns + 1;
            c.column = i % columns + 1;
            d.card.add(c);
          }
        }
        for (Cell c : d.card) {
          items.add(obj("stamp_no", "" + c.no, "row", "" + c.row, "column", "" + c.column, "get_flag", c.get,
              "use_flag", c.use, "use_display", c.display, "shop_no", c.shop));
        }
        return data(items);
      case "stamp_points":
        return data("[" + obj("stamp_points", "" + balance(d)) + "]");
      case "stamp_consume": {
        int point = number(q.get("point"));
        if (point <= 0 || point > balance(d)) {
          return NG;
        }
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        for (Cell c : d.card) {
          if (point > 0 && c.get.equals("1") && c.use.equals("0")) {
            c.use = "1";
            c.display = today;
            point--;
          }
        }
        return OK;
      }
      default: // stamp_put: the code read from the shop's QR code
        if (d.card != null && str(shop.get("stamp_code")).equals(q.get("code"))) {
          for (Cell c : d.card) {
            if (c.get.equals("0")) {
              c.get = "1";
              c.use = "0";
              c.display = "";
              c.shop = str(shop.get("shop_no"));
              return OK;
            }
          }
        }
        return NG;
    }
  }

  /** One post with every key ("" when the data file leaves it out). */
  static String post(Map<String, Object> post) {
    String[] kv = new String[POST_KEYS.length * 2];
    for (int i = 0; i < POST_KEYS.length; i++) {
      kv[2 * i] = POST_KEYS[i];
      kv[2 * i + 1] = str(post.get(POST_KEYS[i]));
    }
    return obj(kv);
  }

  /** An attribute; with a device, also its stored value (unset: zero date, first option, ""). */
  @SuppressWarnings("unchecked")
  static String attribute(Map<String, Object> a, Device d) {
    String key = str(a.get("attribute_key")), type = str(a.get("attribute_type"));
    String item = obj("attribute_base_id", str(a.get("attribute_base_id")), "attribute_name",
        str(a.get("attribute_name")), "attribute_key", key, "attribute_type", type);
    if (d == null) {
      return item;
    }
    String value = d.values.getOrDefault(key, "");
    List<Object> options = list(a.get("attribute_select_option"));
    if (value.isEmpty()) {
      value = type.equals("2") ? "00-00" : type.equals("3") ? "0000-00-00" : type.equals("1") && !options.isEmpty()
          ? str(((Map<String, Object>) options.get(0)).get("option_value")) : "";
    }
    return plus(item, "attribute_value", "\"" + URLEncoder.encode(value, UTF_8) + "\"");
  }

  static int balance(Device d) {
    int n = 0;
    for (Cell c : d.card == null ? List.<Cell>of() : d.card) {
      n += c.get.equals("1") && c.use.equals("0") ? 1 : 0;
    }
    return n;
  }

  static int number(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return -1;
    }
  }

  static String data(Object items) {
    return "{\"response\":{\"data\":" + items + "}}";
  }

  /** A JSON object of keys and URL-encoded values: obj("k1", "v1", "k2", "v2"). */
  static String obj(String... kv) {
    StringJoiner j = new StringJoiner(",", "{", "}");
    for (int i = 0; i < kv.length; i += 2) {
      j.add("\"" + kv[i] + "\":\"" + URLEncoder.encode(kv[i + 1], UTF_8) + "\"");
    }
    return j.toString();
  }

  /** Adds "key": raw JSON at the end of a JSON object. */
  static String plus(String obj, String key, Object raw) {
    return obj.substring(0, obj.length() - 1) + ",\"" + key + "\":" + raw + "}";
  }

  static Map<String, String> query(String raw) {
    Map<String, String> q = new HashMap<>();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      q.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
    }
    return q;
  }

  static String str(Object o) {
    return o == null ? "" : o.toString();
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object o) {
    return o instanceof List ? (List<Object>) o : List.of();
  }

  @SuppressWarnings("unchecked")
  static void loadShop() throws Exception {
    Json json = new Json();
    json.s = Files.readString(dataFile);
    try {
      shop = (Map<String, Object>) json.value();
    } catch (RuntimeException e) {
      throw new Exception(dataFile + ": bad JSON near character " + json.pos + " (" + e + ")");
    }
  }

  /** Minimal JSON reader: objects, arrays, strings; numbers, true and false are kept as text. */
  static class Json {
    String s;
    int pos;

    Object value() {
      char c = next();
      if (c == '{' || c == '[') {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Object> list = new ArrayList<>();
        char end = c == '{' ? '}' : ']';
        if (next() != end) {
          pos--;
          do {
            if (c == '[') {
              list.add(value());
            } else if (value() instanceof String key && next() == ':') {
              map.put(key, value());
            } else {
              throw new RuntimeException("expected \"key\":");
            }
          } while (next() == ',');
          if (s.charAt(pos - 1) != end) {
            throw new RuntimeException("expected " + end);
          }
        }
        return c == '{' ? map : list;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        while ((c = s.charAt(pos++)) != '"') {
          if (c == '\\') {
            c = s.charAt(pos++);
            if (c == 'u') {
              c = (char) Integer.parseInt(s.substring(pos, pos += 4), 16);
            } else if ("bfnrt".indexOf(c) >= 0) {
              c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
          }
          b.append(c);
        }
        return b.toString();
      }
      int start = --pos;
      while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "+-.".indexOf(s.charAt(pos)) >= 0)) {
        pos++;
      }
      if (pos == start) {
        throw new RuntimeException("unexpected " + c);
      }
      String word = s.substring(start, pos);
      return word.equals("null") ? null : word;
    }

    char next() {
      while (Character.isWhitespace(s.charAt(pos))) {
        pos++;
      }
      return s.charAt(pos++);
    }
  }
}
