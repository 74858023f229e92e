// Stand-in for the host platform API (kd.bos): the expression language of DataSet and ORM texts, parsed and evaluated.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Identifiers may contain dots (ORM paths). "x = null" and "x != null" test nullness; other
 * comparisons with null are false; arithmetic with null gives null; "+" concatenates when a side
 * is text (null then counts as empty text); division keeps its fraction.
 */
public final class Expr {

    private static final MathContext DIVISION = MathContext.DECIMAL64;

    private interface Node {
        Object eval(Function<String, Object> vars);
    }

    private final Node root;
    private final String text;
    private final String identifier;

    private Expr(Node root, String text, String identifier) {
        this.root = root;
        this.text = text;
        this.identifier = identifier;
    }

    public static Expr parse(String text) {
        Parser parser = new Parser(text);
        Expr expr = parser.expression();
        parser.expectEnd();
        return expr;
    }

    /** A select item: {@code expr [as] alias}. Returns the expression and the column name it gives. */
    public static Object[] parseItem(String text) {
        Parser parser = new Parser(text);
        Expr expr = parser.expression();
        String alias = null;
        if (parser.acceptKeyword("as")) {
            alias = parser.identifierToken();
        } else if (parser.peekIdentifier()) {
            alias = parser.identifierToken();
        }
        parser.expectEnd();
        if (alias == null) {
            alias = expr.identifier != null ? expr.identifier : text.trim();
        }
        return new Object[]{expr, alias};
    }

    /** Splits a select list at the commas outside parentheses and quotes; items are trimmed. */
    public static List<String> splitList(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = list.substring(start).trim();
        if (!last.isEmpty() || !items.isEmpty()) {
            items.add(last);
        }
        return items;
    }

    public Object eval(Function<String, Object> vars) {
        return this.root.eval(vars);
    }

    /** The column name when the expression is a bare identifier, else null. */
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public String toString() {
        return this.text;
    }

    // ---------------------------------------------------------------- values

    public static boolean isTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /** Equality by value: numbers across classes, dates by instant, numeric text against numbers. */
    public static boolean valueEquals(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** Orders values; null is lowest. Numbers compare by value and numeric text compares with numbers. */
    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = a instanceof Number ? decimal(a) : parseNumber(a.toString());
            BigDecimal y = b instanceof Number ? decimal(b) : parseNumber(b.toString());
            if (x != null && y != null) {
                return x.compareTo(y);
            }
            return text(a).compareTo(text(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return text(a).compareTo(text(b));
    }

    /** A value usable as a grouping or hash key: equal values give equal keys. */
    public static Object key(Object value) {
        if (value instanceof Number) {
            BigDecimal d = decimal(value);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        return new BigDecimal(value.toString());
    }

    private static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : "1".equals(text(value)) || "true".equalsIgnoreCase(text(value));
    }

    private static BigDecimal parseNumber(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static Object arithmetic(char op, Object a, Object b) {
        if (op == '+' && (a instanceof String || b instanceof String)) {
            return text(a) + text(b);
        }
        if (a == null || b == null) {
            return null;
        }
        Object x = a instanceof String ? parseNumber((String) a) : a;
        Object y = b instanceof String ? parseNumber((String) b) : b;
        if (!(x instanceof Number) || !(y instanceof Number)) {
            throw new IllegalArgumentException("not numbers: " + a + " " + op + " " + b);
        }
        boolean integral = isIntegral(x) && isIntegral(y);
        if (integral && op != '/') {
            long l = ((Number) x).longValue();
            long r = ((Number) y).longValue();
            long result = op == '+' ? Math.addExact(l, r) : op == '-' ? Math.subtractExact(l, r) : Math.multiplyExact(l, r);
            boolean ints = x instanceof Integer && y instanceof Integer;
            return ints && result == (int) result ? (Object) (int) result : (Object) result;
        }
        BigDecimal l = decimal(x);
        BigDecimal r = decimal(y);
        switch (op) {
            case '+':
                return l.add(r);
            case '-':
                return l.subtract(r);
            case '*':
                return l.multiply(r);
            default:
                return r.signum() == 0 ? null : l.divide(r, DIVISION);
        }
    }

    private static boolean isIntegral(Object value) {
        return value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte;
    }

    static Object cast(Object value, String type) {
        if (value == null) {
            return null;
        }
        switch (type.toLowerCase(Locale.ROOT)) {
            case "string":
                return text(value);
            case "timestamp":
                if (value instanceof Date) {
                    return new Timestamp(((Date) value).getTime());
                }
                try {
                    String pattern = text(value).trim().length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
                    return new Timestamp(new SimpleDateFormat(pattern).parse(text(value).trim()).getTime());
                } catch (java.text.ParseException e) {
                    throw new IllegalArgumentException("not a date: " + value, e);
                }
            default:
                throw new IllegalArgumentException("unknown type in cast: " + type);
        }
    }

    static Object function(String name, List<Object> args) {
        switch (name.toLowerCase(Locale.ROOT)) {
            case "to_char":
                Object date = args.get(0);
                return date == null ? null : new SimpleDateFormat(text(args.get(1))).format((Date) date);
            case "concat":
                StringBuilder text = new StringBuilder();
                for (Object arg : args) {
                    text.append(text(arg));
                }
                return text.toString();
            default:
                throw new IllegalArgumentException("unknown function: " + name);
        }
    }

    static Object comparison(String op, Object a, Object b) {
        switch (op) {
            case "=":
                return valueEquals(a, b);
            case "!=":
            case "<>":
                return !valueEquals(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                int c = compare(a, b);
                switch (op) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    default:
                        return c >= 0;
                }
        }
    }

    // ---------------------------------------------------------------- parser

    private static final class Token {
        final char kind; // i identifier, n number, s string, o operator, e end
        final String text;

        Token(char kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(String word) {
            return (this.kind == 'i' || this.kind == 'o') && this.text.equalsIgnoreCase(word);
        }
    }

    private static final String[] KEYWORDS = {"case", "when", "then", "else", "end", "as", "and", "or", "not", "is", "null", "in", "cast"};

    private static boolean isKeyword(String word) {
        for (String keyword : KEYWORDS) {
            if (keyword.equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }

    private static final class Parser {
        private final String source;
        private final List<Token> tokens = new ArrayList<>();
        private int pos;

        Parser(String source) {
            this.source = source;
            int i = 0;
            while (i < source.length()) {
                char c = source.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int end = source.indexOf('\'', i + 1);
                    if (end < 0) {
                        throw error("unterminated text");
                    }
                    this.tokens.add(new Token('s', source.substring(i + 1, end)));
                    i = end + 1;
                } else if (Character.isDigit(c)) {
                    int start = i;
                    while (i < source.length() && (Character.isDigit(source.charAt(i)) || source.charAt(i) == '.')) {
                        i++;
                    }
                    String number = source.substring(start, i);
                    if (i < source.length() && (source.charAt(i) == 'L' || source.charAt(i) == 'l')) {
                        number += "L";
                        i++;
                    }
                    this.tokens.add(new Token('n', number));
                } else if (Character.isLetter(c) || c == '_') {
                    int start = i;
                    while (i < source.length() && (Character.isLetterOrDigit(source.charAt(i)) || source.charAt(i) == '_' || source.charAt(i) == '.')) {
                        i++;
                    }
                    this.tokens.add(new Token('i', source.substring(start, i)));
                } else {
                    String two = i + 1 < source.length() ? source.substring(i, i + 2) : "";
                    if (two.equals("!=") || two.equals("<>") || two.equals("<=") || two.equals(">=")) {
                        this.tokens.add(new Token('o', two));
                        i += 2;
                    } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                        this.tokens.add(new Token('o', String.valueOf(c)));
                        i++;
                    } else {
                        throw error("unexpected character '" + c + "'");
                    }
                }
            }
            this.tokens.add(new Token('e', ""));
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " in expression: " + this.source);
        }

        private Token peek() {
            return this.tokens.get(this.pos);
        }

        private Token next() {
            return this.tokens.get(this.pos++);
        }

        boolean acceptKeyword(String word) {
            if (peek().is(word)) {
                this.pos++;
                return true;
            }
            return false;
        }

        private void expect(String word) {
            if (!acceptKeyword(word)) {
                throw error("expected '" + word + "' but found '" + peek().text + "'");
            }
        }

        boolean peekIdentifier() {
            return peek().kind == 'i' && !isKeyword(peek().text);
        }

        String identifierToken() {
            Token token = next();
            if (token.kind != 'i') {
                throw error("expected a name but found '" + token.text + "'");
            }
            return token.text;
        }

        void expectEnd() {
            if (peek().kind != 'e') {
                throw error("unexpected '" + peek().text + "'");
            }
        }

        Expr expression() {
            int start = this.pos;
            Node node = or();
            String identifier = this.pos == start + 1 && this.tokens.get(start).kind == 'i' && !isKeyword(this.tokens.get(start).text)
                    ? this.tokens.get(start).text : null;
            return new Expr(node, this.source, identifier);
        }

        private Node or() {
            Node left = and();
            while (acceptKeyword("or")) {
                Node l = left;
                Node r = and();
                left = vars -> isTrue(l.eval(vars)) || isTrue(r.eval(vars));
            }
            return left;
        }

        private Node and() {
            Node left = not();
            while (acceptKeyword("and")) {
                Node l = left;
                Node r = not();
                left = vars -> isTrue(l.eval(vars)) && isTrue(r.eval(vars));
            }
            return left;
        }

        private Node not() {
            if (acceptKeyword("not")) {
                Node inner = not();
                return vars -> !isTrue(inner.eval(vars));
            }
            return comparisonNode();
        }

        private Node comparisonNode() {
            Node left = additive();
            Token token = peek();
            if (token.kind == 'o' && ("=".equals(token.text) || "!=".equals(token.text) || "<>".equals(token.text)
                    || "<".equals(token.text) || ">".equals(token.text) || "<=".equals(token.text) || ">=".equals(token.text))) {
                next();
                Node right = additive();
                String op = token.text;
                return vars -> comparison(op, left.eval(vars), right.eval(vars));
            }
            if (acceptKeyword("is")) {
                boolean negate = acceptKeyword("not");
                expect("null");
                return vars -> (left.eval(vars) == null) != negate;
            }
            boolean negate = false;
            if (peek().is("not") && this.tokens.get(this.pos + 1).is("in")) {
                next();
                negate = true;
            }
            if (acceptKeyword("in")) {
                expect("(");
                List<Node> items = new ArrayList<>();
                if (!peek().is(")")) {
                    do {
                        items.add(additive());
                    } while (acceptKeyword(","));
                }
                expect(")");
                boolean not = negate;
                return vars -> {
                    Object value = left.eval(vars);
                    if (value == null) {
                        return false;
                    }
                    for (Node item : items) {
                        if (valueEquals(value, item.eval(vars))) {
                            return !not;
                        }
                    }
                    return not;
                };
            }
            return left;
        }

        private Node additive() {
            Node left = multiplicative();
            while (peek().is("+") || peek().is("-")) {
                char op = next().text.charAt(0);
                Node l = left;
                Node r = multiplicative();
                left = vars -> arithmetic(op, l.eval(vars), r.eval(vars));
            }
            return left;
        }

        private Node multiplicative() {
            Node left = unary();
            while (peek().is("*") || peek().is("/")) {
                char op = next().text.charAt(0);
                Node l = left;
                Node r = unary();
                left = vars -> arithmetic(op, l.eval(vars), r.eval(vars));
            }
            return left;
        }

        private Node unary() {
            if (acceptKeyword("-")) {
                Node inner = unary();
                return vars -> arithmetic('-', 0, inner.eval(vars));
            }
            if (acceptKeyword("+")) {
                return unary();
            }
            return primary();
        }

        private Node primary() {
            Token token = next();
            switch (token.kind) {
                case 'n':
                    Object number = number(token.text);
                    return vars -> number;
                case 's':
                    String text = token.text;
                    return vars -> text;
                case 'o':
                    if ("(".equals(token.text)) {
                        Node inner = or();
                        expect(")");
                        return inner;
                    }
                    throw error("unexpected '" + token.text + "'");
                case 'i':
                    return word(token);
                default:
                    throw error("unexpected end");
            }
        }

        private Node word(Token token) {
            String name = token.text;
            if (token.is("null")) {
                return vars -> null;
            }
            if (token.is("case")) {
                List<Node[]> branches = new ArrayList<>();
                while (acceptKeyword("when")) {
                    Node condition = or();
                    expect("then");
                    branches.add(new Node[]{condition, or()});
                }
                Node otherwise = acceptKeyword("else") ? or() : null;
                expect("end");
                return vars -> {
                    for (Node[] branch : branches) {
                        if (isTrue(branch[0].eval(vars))) {
                            return branch[1].eval(vars);
                        }
                    }
                    return otherwise == null ? null : otherwise.eval(vars);
                };
            }
            if (token.is("cast")) {
                expect("(");
                Node inner = or();
                expect("as");
                String type = identifierToken();
                expect(")");
                return vars -> cast(inner.eval(vars), type);
            }
            if (peek().is("(")) {
                next();
                List<Node> args = new ArrayList<>();
                if (!peek().is(")")) {
                    do {
                        args.add(or());
                    } while (acceptKeyword(","));
                }
                expect(")");
                return vars -> {
                    List<Object> values = new ArrayList<>();
                    for (Node arg : args) {
                        values.add(arg.eval(vars));
                    }
                    return function(name, values);
                };
            }
            if (isKeyword(name)) {
                throw error("unexpected '" + name + "'");
            }
            return vars -> vars.apply(name);
        }

        private Object number(String text) {
            if (text.endsWith("L")) {
                return Long.parseLong(text.substring(0, text.length() - 1));
            }
            if (text.indexOf('.') >= 0) {
                return new BigDecimal(text);
            }
            long value = Long.parseLong(text);
            return value == (int) value ? (Object) (int) value : (Object) value;
        }
    }
}
