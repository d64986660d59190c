// Stand-in for the TV guide's REST backend, which cannot be had here; the server
// (TvGuideApiServer) computes every answer from its data file and the clock. This file is its
// tiny JSON writer (Map/Iterable/String/Number/Boolean/null) and reader, JDK only.
package tvguide.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes maps, iterables, numbers, booleans and null as JSON text; map keys go through
 * String.valueOf and any other object becomes a quoted string of its toString(). The reader walks
 * the text with one position index and builds each value recursively, and parse throws
 * IllegalArgumentException when any non-whitespace text follows the first value.
 */
final class Json {
    static String write(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null || v instanceof Boolean || v instanceof Number) {
            sb.append(v);
        } else if (v instanceof Map<?, ?> map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : map.entrySet()) {
                sb.append(sep);
                sep = ",";
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append(map.isEmpty() ? "{}" : "}");
        } else if (v instanceof Iterable<?> list) {
            String sep = "[";
            for (Object o : list) {
                sb.append(sep);
                sep = ",";
                write(sb, o);
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /** Parses one JSON value: objects become LinkedHashMap, arrays ArrayList, numbers Double. */
    static Object parse(String text) {
        Json r = new Json(text);
        Object v = r.value();
        if (r.more()) throw new IllegalArgumentException("trailing text at " + r.pos);
        return v;
    }

    private final String s;
    private int pos;

    private Json(String s) { this.s = s; }

    private boolean more() {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        return pos < s.length();
    }

    private char peek() {
        if (!more()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(pos);
    }

    private boolean skip(char c) {
        if (peek() != c) return false;
        pos++;
        return true;
    }

    private void expect(char c) {
        if (!skip(c)) throw new IllegalArgumentException("expected '" + c + "' at " + pos);
    }

    private Object value() {
        if (skip('{')) {
            Map<String, Object> m = new LinkedHashMap<>();
            if (skip('}')) return m;
            do {
                if (peek() != '"') throw new IllegalArgumentException("expected key at " + pos);
                String k = string();
                expect(':');
                m.put(k, value());
            } while (skip(','));
            expect('}');
            return m;
        }
        if (skip('[')) {
            List<Object> l = new ArrayList<>();
            if (skip(']')) return l;
            do l.add(value()); while (skip(','));
            expect(']');
            return l;
        }
        if (peek() == '"') return string();
        for (String word : new String[] {"true", "false", "null"}) {
            if (s.startsWith(word, pos)) {
                pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = pos;
        while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
        if (start == pos) throw new IllegalArgumentException("unexpected '" + s.charAt(pos) + "' at " + pos);
        return Double.valueOf(s.substring(start, pos));
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        for (char c; (c = s.charAt(pos++)) != '"'; ) { // IndexOutOfBounds when unterminated
            if (c != '\\') {
                sb.append(c);
            } else if ((c = s.charAt(pos++)) == 'u') {
                sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                pos += 4;
            } else {
                int k = "nrtbf".indexOf(c);
                sb.append(k < 0 ? c : "\n\r\t\b\f".charAt(k));
            }
        }
        return sb.toString();
    }
}
