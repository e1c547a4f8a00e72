/* Stand-in for the host server's Criteria: a comparison of a column with a value (comparator codes of QueryConstants,
 * optionally case-insensitive) or an AND/OR of two criteria. Rendered to SQL by QueryWriter; evaluated in memory on
 * rows of a DataObject by matches(...). */
package com.adventnet.ds.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    /** "AND" or "OR" for a compound criteria, null for a comparison. */
    private final String operator;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.operator = null;
        this.left = null;
        this.right = null;
    }

    private Criteria(String operator, Criteria left, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria("AND", this, other);
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria("OR", this, other);
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    String getOperator() {
        return operator;
    }

    Criteria getLeftCriteria() {
        return left;
    }

    Criteria getRightCriteria() {
        return right;
    }

    /** The value as a list when it is an array or a collection, else null. */
    static List<Object> asList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
            return list;
        }
        return null;
    }

    /**
     * Evaluates the criteria in memory; columnValue gives the value a row holds for a column (by table alias and name).
     * A column not held by the row counts as null.
     */
    public boolean matches(Function<Column, Object> columnValue) {
        if (operator != null) {
            boolean first = left.matches(columnValue);
            if ("AND".equals(operator)) {
                return first && right.matches(columnValue);
            }
            return first || right.matches(columnValue);
        }
        Object actual = columnValue.apply(column);
        Object expected = value instanceof Column ? columnValue.apply((Column) value) : value;
        List<Object> values = asList(expected);
        switch (comparator) {
            case QueryConstants.EQUAL:
                return values != null ? contains(values, actual) : same(actual, expected);
            case QueryConstants.NOT_EQUAL:
                if (expected != null && actual == null) {
                    return false;
                }
                return values != null ? !contains(values, actual) : !same(actual, expected);
            case QueryConstants.IN:
                return contains(values != null ? values : List.of(expected), actual);
            case QueryConstants.NOT_IN:
                return actual != null && !contains(values != null ? values : List.of(expected), actual);
            case QueryConstants.LIKE:
                return actual != null && expected != null && like(actual.toString(),
                    Pattern.quote(expected.toString()).replace("*", "\\E.*\\Q"));
            case QueryConstants.CONTAINS:
                return actual != null && expected != null && like(actual.toString(),
                    ".*" + Pattern.quote(expected.toString()) + ".*");
            case QueryConstants.GREATER_THAN:
                return compare(actual, expected) > 0 && actual != null;
            case QueryConstants.LESS_THAN:
                return compare(actual, expected) < 0 && actual != null;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    private boolean like(String text, String regex) {
        int flags = caseSensitive ? Pattern.DOTALL : Pattern.DOTALL | Pattern.CASE_INSENSITIVE;
        return Pattern.compile(regex, flags).matcher(text).matches();
    }

    private boolean contains(List<Object> values, Object actual) {
        for (Object candidate : values) {
            if (same(actual, candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Equality across the types callers mix (Long vs Integer vs String of digits, Boolean vs 1/0). */
    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a.equals(b)) {
            return true;
        }
        if (a instanceof String && b instanceof String) {
            return !caseSensitive && ((String) a).equalsIgnoreCase((String) b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return caseSensitive ? a.toString().equals(b.toString()) : a.toString().equalsIgnoreCase(b.toString());
    }

    private int compare(Object a, Object b) {
        if (a == null || b == null) {
            return 0;
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        String s = a.toString();
        String t = b.toString();
        return caseSensitive ? s.compareTo(t) : s.toLowerCase(Locale.ROOT).compareTo(t.toLowerCase(Locale.ROOT));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Number || value instanceof String) {
            String text = value.toString().trim();
            if ("true".equalsIgnoreCase(text)) {
                return BigDecimal.ONE;
            }
            if ("false".equalsIgnoreCase(text)) {
                return BigDecimal.ZERO;
            }
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        if (operator != null) {
            return "(" + left + " " + operator + " " + right + ")";
        }
        return column + " [" + comparator + "] " + value;
    }
}
