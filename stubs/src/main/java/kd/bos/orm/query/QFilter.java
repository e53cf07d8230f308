// Stand-in for the host platform's API: a filter on a property, chained with and/or, left to right.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter other) {
        chain.add(new Object[]{Boolean.TRUE, other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        chain.add(new Object[]{Boolean.FALSE, other});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static boolean matchesAll(DynamicObject rec, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(rec)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Records are matched in memory here, while the platform turns a QFilter into a condition of
     * its database query.
     */
    public boolean matches(DynamicObject rec) {
        boolean result = test(rec);
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).matches(rec);
            result = (Boolean) link[0] ? result && next : result || next;
        }
        return result;
    }

    private boolean test(DynamicObject rec) {
        List<Object> actual = new ArrayList<>();
        collect(rec, property, actual);
        switch (cp) {
            case "=":
                return actual.stream().anyMatch(a -> same(a, value));
            case "!=":
            case "<>":
                return actual.stream().noneMatch(a -> same(a, value));
            case "in":
                return actual.stream().anyMatch(a -> values().stream().anyMatch(v -> same(a, v)));
            case "not in":
                return actual.stream().noneMatch(a -> values().stream().anyMatch(v -> same(a, v)));
            // Any other operator, such as ">", "<" or "like", throws in this stub, while the
            // platform's QFilter accepts them.
            default:
                throw new UnsupportedOperationException("operator " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value instanceof long[] ? Arrays.stream((long[]) value).boxed().toList() : List.of(value);
    }

    /** The values at a path; a path through an entry gives one value per row. */
    static void collect(DynamicObject rec, String path, List<Object> out) {
        if (rec.containsProperty(path)) {
            out.add(rec.get(path));
            return;
        }
        int dot = path.indexOf('.');
        Object head = rec.get(dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            out.add(head);
        } else if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collect(row, path.substring(dot + 1), out);
            }
        } else {
            out.add(rec.get(path));
        }
    }

    /** A reference by its id, a boolean as "1"/"0", numbers by value, dates by time. */
    static boolean same(Object a, Object b) {
        String x = norm(a);
        return x != null && x.equals(norm(b));
    }

    private static String norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return String.valueOf(((Date) v).getTime());
        }
        if (v == null) {
            return null;
        }
        String s = v.toString().trim();
        if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
            return "true".equalsIgnoreCase(s) ? "1" : "0";
        }
        try {
            return new BigDecimal(s).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return s;
        }
    }
}
