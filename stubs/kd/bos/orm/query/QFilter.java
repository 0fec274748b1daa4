/* Stand-in for the host ERP platform (kd.bos): ORM filter condition with AND/OR nests, OQL parsing (QFilter.of), OQL rendering (toString) and in-memory evaluation (test). */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;

import kd.bos.algo.impl.ValueUtils;

/**
 * 过滤条件：property cp value，外加按顺序折叠的嵌套条件（nests）。
 * 语义：((self op1 n1) op2 n2) ...，即 a.and(b).or(c) = (a AND b) OR c。
 * and/or 修改自身并返回自身（与宿主一致）。
 * toString() 输出 QFilter.of 能解析回来的 OQL：字符串 'x'（' 转义为 ''），日期 DATE('yyyy-MM-dd HH:mm:ss')，
 * 表达式值（裸标识符，如 con_startdate）原样输出。
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private boolean expressValue;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String compareOp, Object value) {
        this(property, compareOp, value, false);
    }

    private QFilter(String property, String compareOp, Object value, boolean expressValue) {
        if (compareOp == null) throw new IllegalArgumentException("QFilter: compare operator is null");
        this.property = property == null ? null : property.trim();
        this.cp = normalizeCp(compareOp);
        this.value = normalizeValue(value);
        this.expressValue = expressValue;
    }

    /** 嵌套条件（与上一段条件以 AND / OR 连接）。 */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public QFilter getFilter() {
            return filter;
        }


        @Override
        public String toString() {
            return op + " " + filter;
        }
    }

    // ------------------------------------------------------------------ builders

    public QFilter and(QFilter other) {
        if (other != null) nests.add(new QFilterNest("AND", other));
        return this;
    }

    public QFilter and(String property, String compareOp, Object value) {
        return and(new QFilter(property, compareOp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) nests.add(new QFilterNest("OR", other));
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value, expressValue);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.op, n.filter.copy()));
        }
        return c;
    }

    // ------------------------------------------------------------------ introspection

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** 值是否为表达式（裸标识符，如字段名或 con_startdate），而非字面量。 */
    public boolean isExpressValue() {
        return expressValue;
    }

    /** false：直接嵌套；true：递归展开所有层的嵌套（深度优先）。 */
    public List<QFilterNest> getNests(boolean recursive) {
        List<QFilterNest> list = new ArrayList<>();
        for (QFilterNest n : nests) {
            list.add(n);
            if (recursive) list.addAll(n.filter.getNests(true));
        }
        return list;
    }

    /** Stand-in 辅助：本条件及所有嵌套条件用到的属性路径（含表达式值引用的字段）。 */
    public Set<String> getAllProperties() {
        Set<String> set = new LinkedHashSet<>();
        collectProperties(set);
        return set;
    }

    private void collectProperties(Set<String> set) {
        if (property != null) set.add(property);
        if (expressValue && value != null) set.add(value.toString());
        for (QFilterNest n : nests) n.filter.collectProperties(set);
    }

    // ------------------------------------------------------------------ evaluation

    /**
     * Stand-in 辅助：对一行求值。resolver.apply(属性路径) 返回该行此路径的值（基础资料为主键）。
     */
    public boolean test(Function<String, Object> resolver) {
        boolean result = testSelf(resolver);
        for (QFilterNest n : nests) {
            if ("OR".equals(n.op)) {
                result = result || n.filter.test(resolver);
            } else {
                result = result && n.filter.test(resolver);
            }
        }
        return result;
    }

    private boolean testSelf(Function<String, Object> resolver) {
        Object pv = resolver.apply(property);
        Object v = expressValue && value != null ? resolver.apply(value.toString()) : value;
        switch (cp) {
            case "is null":
                return pv == null;
            case "is not null":
                return pv != null;
            case "in":
            case "not in": {
                List<Object> list = asList(v);
                boolean not = cp.equals("not in");
                if (list.isEmpty()) return not;
                if (pv == null) return false;
                boolean found = false;
                for (Object item : list) {
                    if (item != null && eq(pv, item)) {
                        found = true;
                        break;
                    }
                }
                return not != found;
            }
            case "like":
            case "not like": {
                if (pv == null || v == null) return false;
                boolean m = likeToRegex(v.toString()).matcher(pv.toString()).matches();
                return cp.equals("like") == m;
            }
            case "=":
                if (v == null) return pv == null;
                return pv != null && eq(pv, v);
            case "!=":
                if (v == null) return pv != null;
                return pv != null && !eq(pv, v);
            default: {
                if (pv == null || v == null) return false;
                Integer c = compare(pv, v);
                if (c == null) return false;
                switch (cp) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    default:
                        throw new UnsupportedOperationException("QFilter: unsupported operator " + cp);
                }
            }
        }
    }

    private static boolean eq(Object a, Object b) {
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    /** 宽松比较：数值按 BigDecimal，数值与数字文本按数值，日期按时间，布尔与 "1"/"0"/"true"，其余按文本。 */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Character) a = a.toString();
        if (b instanceof Character) b = b.toString();
        if (a instanceof Date || b instanceof Date) {
            Long ta = dateMillis(a), tb = dateMillis(b);
            return ta == null || tb == null ? null : Long.compare(ta, tb);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean ba = toBool(a), bb = toBool(b);
            return ba == null || bb == null ? null : Boolean.compare(ba, bb);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal da = toDecimal(a), db = toDecimal(b);
            if (da != null && db != null) return da.compareTo(db);
            return a.toString().compareTo(b.toString());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a.equals(b)) return 0;
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            @SuppressWarnings("unchecked")
            int c = ((Comparable<Object>) a).compareTo(b);
            return c;
        }
        return a.toString().compareTo(b.toString());
    }

    private static Long dateMillis(Object o) {
        if (o instanceof Date) return ((Date) o).getTime();
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String) {
            Date d = parseDate((String) o);
            return d == null ? null : d.getTime();
        }
        return null;
    }

    private static Boolean toBool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).intValue() != 0;
        if (o instanceof String) {
            String s = ((String) o).trim();
            if (s.equals("1") || s.equalsIgnoreCase("true")) return true;
            if (s.equals("0") || s.equalsIgnoreCase("false") || s.isEmpty()) return false;
        }
        return null;
    }

    private static BigDecimal toDecimal(Object o) {
        try {
            return ValueUtils.toBigDecimal(o);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Pattern likeToRegex(String like) {
        StringBuilder sb = new StringBuilder();
        for (char ch : like.toCharArray()) {
            if (ch == '%') sb.append(".*");
            else if (ch == '_') sb.append('.');
            else sb.append(Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(sb.toString(), Pattern.DOTALL);
    }

    // ------------------------------------------------------------------ normalisation

    private static String normalizeCp(String op) {
        String s = op.trim().replaceAll("\\s+", " ");
        String lower = s.toLowerCase(Locale.ROOT);
        switch (lower) {
            case "in":
            case "not in":
            case "like":
            case "not like":
            case "is null":
            case "is not null":
                return lower;
            case "==":
                return "=";
            case "<>":
                return "!=";
            case "=":
            case "!=":
            case "<":
            case "<=":
            case ">":
            case ">=":
                return s;
            default:
                throw new IllegalArgumentException("QFilter: unsupported operator '" + op + "'");
        }
    }

    /** 集合/数组值复制为 ArrayList（可序列化，且不随调用方集合变化）。 */
    private static Object normalizeValue(Object v) {
        if (v instanceof Collection || (v != null && v.getClass().isArray() && !(v instanceof byte[]))) {
            return new ArrayList<>(asList(v));
        }
        return v;
    }

    private static List<Object> asList(Object v) {
        List<Object> list = new ArrayList<>();
        if (v == null) return list;
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v.getClass().isArray()) {
            int n = Array.getLength(v);
            for (int i = 0; i < n; i++) list.add(Array.get(v, i));
        } else {
            list.add(v);
        }
        return list;
    }

    // ------------------------------------------------------------------ rendering

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(conditionText());
        String prevOp = null;
        for (QFilterNest n : nests) {
            if (prevOp != null && !prevOp.equals(n.op)) {
                s.insert(0, '(').append(')');
            }
            String child = n.filter.toString();
            if (!n.filter.nests.isEmpty()) child = "(" + child + ")";
            s.append(' ').append(n.op).append(' ').append(child);
            prevOp = n.op;
        }
        return s.toString();
    }

    private String conditionText() {
        if (cp.equals("is null") || cp.equals("is not null")) {
            return property + " " + cp;
        }
        if (cp.equals("in") || cp.equals("not in")) {
            if (expressValue) return property + " " + cp + " (" + value + ")";
            StringBuilder sb = new StringBuilder();
            for (Object item : asList(value)) {
                if (sb.length() > 0) sb.append(',');
                sb.append(render(item, false));
            }
            return property + " " + cp + " (" + sb + ")";
        }
        return property + " " + cp + " " + render(value, expressValue);
    }

    private static String render(Object v, boolean express) {
        if (v == null) return "null";
        if (express) return v.toString();
        if (v instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) v);
            String fmt = c.get(Calendar.MILLISECOND) != 0 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss";
            return "DATE('" + new SimpleDateFormat(fmt).format((Date) v) + "')";
        }
        if (v instanceof Boolean) return v.toString();
        if (v instanceof BigDecimal) return ((BigDecimal) v).toPlainString();
        if (v instanceof Number) return v.toString();
        return "'" + v.toString().replace("'", "''") + "'";
    }

    // ------------------------------------------------------------------ parsing

    /**
     * 解析 OQL 过滤表达式。支持：AND / OR（AND 优先）、括号、= == != <> < <= > >=、in (...) / not in (...)、
     * like / not like、is [not] null；值为 ?（按出现顺序绑定 params）、'文本'、数字、true/false/null、
     * DATE('yyyy-MM-dd[ HH:mm:ss[.SSS]]')、裸标识符（表达式值，如 con_startdate）。
     */
    public static QFilter of(String expression, Object... params) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("QFilter.of: empty expression");
        }
        Parser p = new Parser(expression, params == null ? new Object[0] : params);
        QFilter f = p.parseOr();
        if (p.peek().type != TokenType.EOF) {
            throw p.error("unexpected '" + p.peek().text + "'");
        }
        return f;
    }

    private static Date parseDate(String s) {
        String t = s.trim();
        String[] fmts = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : fmts) {
            if (t.length() != f.length()) continue;
            SimpleDateFormat df = new SimpleDateFormat(f);
            df.setLenient(false);
            try {
                return df.parse(t);
            } catch (ParseException ignore) {
                // try next
            }
        }
        return null;
    }

    private enum TokenType { IDENT, STRING, NUMBER, PARAM, LPAREN, RPAREN, COMMA, OP, EOF }

    private static final class Token {
        final TokenType type;
        final String text;
        final int pos;

        Token(TokenType type, String text, int pos) {
            this.type = type;
            this.text = text;
            this.pos = pos;
        }

        boolean isWord(String w) {
            return type == TokenType.IDENT && text.equalsIgnoreCase(w);
        }
    }

    private static final class Parser {
        private final String src;
        private final Object[] params;
        private final List<Token> toks = new ArrayList<>();
        private int i;
        private int paramIndex;

        Parser(String src, Object[] params) {
            this.src = src;
            this.params = params;
            tokenize();
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("QFilter.of: " + msg + " in: " + src);
        }

        private void tokenize() {
            int n = src.length();
            int p = 0;
            while (p < n) {
                char c = src.charAt(p);
                if (Character.isWhitespace(c)) {
                    p++;
                } else if (c == '(') {
                    toks.add(new Token(TokenType.LPAREN, "(", p++));
                } else if (c == ')') {
                    toks.add(new Token(TokenType.RPAREN, ")", p++));
                } else if (c == ',') {
                    toks.add(new Token(TokenType.COMMA, ",", p++));
                } else if (c == '?') {
                    toks.add(new Token(TokenType.PARAM, "?", p++));
                } else if (c == '\'' || c == '"') {
                    int start = p++;
                    StringBuilder sb = new StringBuilder();
                    while (true) {
                        if (p >= n) throw error("unterminated string at " + start);
                        char ch = src.charAt(p);
                        if (ch == c) {
                            if (p + 1 < n && src.charAt(p + 1) == c) {
                                sb.append(c);
                                p += 2;
                                continue;
                            }
                            p++;
                            break;
                        }
                        sb.append(ch);
                        p++;
                    }
                    toks.add(new Token(TokenType.STRING, sb.toString(), start));
                } else if (c == '<' || c == '>' || c == '=' || c == '!') {
                    int start = p;
                    String two = p + 1 < n ? src.substring(p, p + 2) : "";
                    if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("==")) {
                        toks.add(new Token(TokenType.OP, two, start));
                        p += 2;
                    } else if (c == '!') {
                        throw error("unexpected '!' at " + p);
                    } else {
                        toks.add(new Token(TokenType.OP, String.valueOf(c), start));
                        p++;
                    }
                } else if (Character.isDigit(c) || ((c == '-' || c == '+' || c == '.') && p + 1 < n
                        && (Character.isDigit(src.charAt(p + 1)) || src.charAt(p + 1) == '.') && signAllowed())) {
                    int start = p++;
                    while (p < n) {
                        char ch = src.charAt(p);
                        if (Character.isDigit(ch) || ch == '.') {
                            p++;
                        } else if ((ch == 'e' || ch == 'E') && p + 1 < n
                                && (Character.isDigit(src.charAt(p + 1)) || src.charAt(p + 1) == '-' || src.charAt(p + 1) == '+')) {
                            p += 2;
                        } else {
                            break;
                        }
                    }
                    toks.add(new Token(TokenType.NUMBER, src.substring(start, p), start));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int start = p++;
                    while (p < n) {
                        char ch = src.charAt(p);
                        if (Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == '$' || ch == '[' || ch == ']') {
                            p++;
                        } else {
                            break;
                        }
                    }
                    toks.add(new Token(TokenType.IDENT, src.substring(start, p), start));
                } else {
                    throw error("unexpected character '" + c + "' at " + p);
                }
            }
            toks.add(new Token(TokenType.EOF, "<end>", n));
        }

        /** 符号可作为数字的一部分：位于开头或运算符、左括号、逗号、关键字之后。 */
        private boolean signAllowed() {
            if (toks.isEmpty()) return true;
            Token last = toks.get(toks.size() - 1);
            return last.type == TokenType.OP || last.type == TokenType.LPAREN || last.type == TokenType.COMMA
                    || last.isWord("in") || last.isWord("like");
        }

        Token peek() {
            return toks.get(i);
        }

        Token peek(int ahead) {
            return toks.get(Math.min(i + ahead, toks.size() - 1));
        }

        Token take() {
            return toks.get(i++);
        }

        void expect(TokenType type, String what) {
            if (peek().type != type) throw error("expected " + what + " but found '" + peek().text + "'");
            i++;
        }

        QFilter parseOr() {
            QFilter f = parseAnd();
            while (peek().isWord("or")) {
                i++;
                f = f.or(parseAnd());
            }
            return f;
        }

        QFilter parseAnd() {
            QFilter f = parsePrimary();
            while (peek().isWord("and")) {
                i++;
                f = f.and(parsePrimary());
            }
            return f;
        }

        QFilter parsePrimary() {
            if (peek().type == TokenType.LPAREN) {
                i++;
                QFilter f = parseOr();
                expect(TokenType.RPAREN, "')'");
                return f;
            }
            return parseCondition();
        }

        QFilter parseCondition() {
            Token lhs = take();
            if (lhs.type != TokenType.IDENT || lhs.isWord("and") || lhs.isWord("or")) {
                throw error("expected a field name but found '" + lhs.text + "'");
            }
            String prop = lhs.text;
            Token op = take();
            if (op.type == TokenType.OP) {
                Object[] v = parseValue();
                return new QFilter(prop, op.text, v[0], (Boolean) v[1]);
            }
            if (op.isWord("is")) {
                boolean not = false;
                if (peek().isWord("not")) {
                    i++;
                    not = true;
                }
                if (!peek().isWord("null")) throw error("expected NULL after IS");
                i++;
                return new QFilter(prop, not ? "is not null" : "is null", null);
            }
            boolean not = false;
            if (op.isWord("not")) {
                not = true;
                op = take();
            }
            if (op.isWord("in")) {
                return new QFilter(prop, not ? "not in" : "in", parseList());
            }
            if (op.isWord("like")) {
                Object[] v = parseValue();
                return new QFilter(prop, not ? "not like" : "like", v[0], (Boolean) v[1]);
            }
            throw error("expected an operator after '" + prop + "' but found '" + op.text + "'");
        }

        Object parseList() {
            if (peek().type == TokenType.PARAM) {
                i++;
                return nextParam();
            }
            expect(TokenType.LPAREN, "'(' after IN");
            List<Object> list = new ArrayList<>();
            if (peek().type == TokenType.RPAREN) {
                i++;
                return list;
            }
            while (true) {
                Object[] v = parseValue();
                list.add(v[0]);
                if (peek().type == TokenType.COMMA) {
                    i++;
                    continue;
                }
                expect(TokenType.RPAREN, "')' closing the IN list");
                return list;
            }
        }

        /** 返回 {值, 是否表达式值}。 */
        Object[] parseValue() {
            Token t = take();
            switch (t.type) {
                case PARAM:
                    return new Object[]{nextParam(), false};
                case STRING:
                    return new Object[]{t.text, false};
                case NUMBER:
                    return new Object[]{parseNumber(t.text), false};
                case IDENT:
                    if (t.isWord("null")) return new Object[]{null, false};
                    if (t.isWord("true")) return new Object[]{Boolean.TRUE, false};
                    if (t.isWord("false")) return new Object[]{Boolean.FALSE, false};
                    if (t.isWord("date") && peek().type == TokenType.LPAREN && peek(1).type == TokenType.STRING && peek(2).type == TokenType.RPAREN) {
                        i++;
                        String text = take().text;
                        i++;
                        Date d = parseDate(text);
                        if (d == null) throw error("bad date literal '" + text + "'");
                        return new Object[]{d, false};
                    }
                    if (t.isWord("and") || t.isWord("or")) throw error("expected a value but found '" + t.text + "'");
                    return new Object[]{t.text, true};
                default:
                    throw error("expected a value but found '" + t.text + "'");
            }
        }

        Object nextParam() {
            if (paramIndex >= params.length) {
                throw error("not enough parameters for '?' (given " + params.length + ")");
            }
            return params[paramIndex++];
        }

        private Object parseNumber(String s) {
            String t = s.startsWith("+") ? s.substring(1) : s;
            if (t.contains(".") || t.contains("e") || t.contains("E")) return new BigDecimal(t);
            try {
                return Long.valueOf(t);
            } catch (NumberFormatException e) {
                return new BigDecimal(t);
            }
        }
    }
}
