package stubs.backend;

import java.util.Collection;
import java.util.Map;

/** Part of the backend stand-in: writes the JSON replies (values as strings unless raw). */
final class Json {

    /** Text put into the JSON as it is (a nested object or array). */
    static final class Raw {
        final String text;

        Raw(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    private Json() {
    }

    static Raw raw(String text) {
        return new Raw(text);
    }

    /** {"k1":"v1","k2":"v2",...} from alternating keys and values. */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 1) sb.append(',');
            sb.append(str(String.valueOf(kv[i]))).append(':').append(value(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String obj(Map<String, ?> m) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, ?> e : m.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(str(e.getKey())).append(':').append(value(e.getValue()));
        }
        return sb.append('}').toString();
    }

    static String arr(Collection<?> items) {
        StringBuilder sb = new StringBuilder("[");
        for (Object o : items) {
            if (sb.length() > 1) sb.append(',');
            sb.append(value(o));
        }
        return sb.append(']').toString();
    }

    private static String value(Object v) {
        if (v instanceof Raw) return v.toString();
        if (v instanceof Collection) return arr((Collection<?>) v);
        return str(v == null ? "" : String.valueOf(v));
    }

    static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
