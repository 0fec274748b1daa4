/*
 * Turns an amount formula into a JEXL expression and evaluates it row by row. Compile runs
 * rewrite, which replaces each field reference, dotted paths included, with a numbered placeholder
 * in order of first appearance. It then resolves each field into a SourceBillFieldMode and parses
 * the rewritten text once, so syntax errors surface at compile time. GetVchFldValue reads each
 * variable from the row through the property map by variable name, binds placeholder i to the
 * value of variable i, evaluates, and trims the result's scale. Compile must run before
 * GetVchFldValue; until then the formula yields zero.
 */
package kd.fi.frm.common.builder.getvaluehandle;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlArithmetic;
import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;
import org.apache.commons.jexl3.MapContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.frm.common.builder.ISingleTaskContext;
import kd.fi.frm.common.builder.getvaluemode.IVariableMode;
import kd.fi.frm.common.builder.getvaluemode.SourceBillFieldMode;

/**
 * 金额取值公式：如 entryentity.amount、amount - tax、amount * -1、(amount + tax) / 2。
 * Compile 解析出公式中的字段变量（去重，按出现顺序），GetVchFldValue 在一行查询结果上计算金额。
 * 字段名可含点（分录、基础资料路径），计算时替换为占位变量后用 JEXL 按 BigDecimal 运算。
 */
public class AmountGetHandle implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One shared engine caches up to 256 parsed expressions. The arithmetic uses
     * MathContext.DECIMAL128 with math scale 10, which sets the precision of BigDecimal division.
     * Strict, non-silent mode makes JEXL errors come out as JexlException, which is wrapped below.
     */
    private static final JexlEngine JEXL = new JexlBuilder()
            .arithmetic(new JexlArithmetic(false, MathContext.DECIMAL128, 10))
            .cache(256).strict(true).silent(false).create();

    /**
     * These words, compared in lower case, stay as written in the formula and never become field
     * placeholders.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
            "true", "false", "null", "and", "or", "not", "eq", "ne", "lt", "gt", "le", "ge",
            "div", "mod", "empty", "size", "new", "var", "return", "if", "else", "for", "while"));

    /**
     * Placeholder i is this prefix plus the index, e.g. __frm_v0 and __frm_v1, and matches
     * vars.get(i).
     */
    private static final String PLACEHOLDER = "__frm_v";

    /**
     * The context is transient, so a deserialized handle has none.
     */
    private transient ISingleTaskContext ctx;
    private final String amountExpression;
    private final List<IVariableMode> vars = new ArrayList<>(2);
    /** 替换为占位变量后的表达式 */
    private String compiledExpression;
    /**
     * Only the rewritten text is serialized; the parsed expression is rebuilt lazily by
     * getJexlExpression after deserialization.
     */
    private transient JexlExpression jexlExpression;

    public AmountGetHandle(ISingleTaskContext ctx, String amountExpression) {
        this.ctx = ctx;
        this.amountExpression = amountExpression;
    }

    /** 解析金额公式的变量并校验字段；字段不存在或公式语法错误时抛 KDBizException */
    public void Compile() {
        // Earlier results are cleared so a repeated Compile does not add duplicate variables.
        vars.clear();
        compiledExpression = null;
        jexlExpression = null;
        if (amountExpression == null || amountExpression.trim().isEmpty()) {
            return;
        }
        Map<String, String> placeholders = new LinkedHashMap<>();
        compiledExpression = rewrite(amountExpression, placeholders);
        // The LinkedHashMap keeps first-appearance order, which makes the index of each entry in
        // vars the same as its placeholder number.
        for (String var : placeholders.keySet()) {
            SourceBillFieldMode mode = SourceFieldResolver.resolve(ctx, var);
            vars.add(mode);
        }
        // Parsing here makes a malformed formula fail during Compile rather than on the first row.
        getJexlExpression();
    }

    public List<IVariableMode> getVars() {
        return vars;
    }


    /**
     * 按行计算金额：变量值取 dic 中对应属性在行上的值，空值或未查询的变量按 0 计；结果不为 null。
     */
    public BigDecimal GetVchFldValue(Map<String, DynamicProperty> dic, DynamicObject row, Object ext) {
        // A blank formula, or one never compiled, evaluates to zero for every row.
        if (compiledExpression == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal[] values = new BigDecimal[vars.size()];
        for (int i = 0; i < values.length; i++) {
            // A variable missing from the map, or a null row, reads as null and then becomes zero
            // through toBigDecimal, so values never holds null.
            DynamicProperty prop = dic == null ? null : dic.get(vars.get(i).getVar());
            values[i] = toBigDecimal(prop == null || row == null ? null : prop.getValueFast(row));
        }
        // 单变量且公式就是该字段：直接取值
        if (values.length == 1 && compiledExpression.trim().equals(PLACEHOLDER + 0)) {
            // This path skips JEXL and normalizeScale, so the field value keeps its own scale.
            return values[0];
        }
        MapContext context = new MapContext();
        for (int i = 0; i < values.length; i++) {
            context.set(PLACEHOLDER + i, values[i]);
        }
        try {
            // Example: with amount 10.00 and tax 2.00, "amount - tax" becomes "__frm_v0 -
            // __frm_v1" and evaluates to 8.00.
            return normalizeScale(toBigDecimal(getJexlExpression().evaluate(context)), values);
        } catch (JexlException e) {
            throw new KDBizException(e, new ErrorCode("frm_formula_eval",
                    String.format("金额取值公式[%s]计算出错: %s", amountExpression, e.getMessage())));
        }
    }

    /**
     * Parses the rewritten text once and caches it; a syntax error becomes KDBizException with
     * code frm_formula_syntax.
     */
    private JexlExpression getJexlExpression() {
        if (jexlExpression == null) {
            try {
                jexlExpression = JEXL.createExpression(compiledExpression);
            } catch (JexlException e) {
                throw new KDBizException(e, new ErrorCode("frm_formula_syntax",
                        String.format("金额取值公式[%s]不正确: %s", amountExpression, e.getMessage())));
            }
        }
        return jexlExpression;
    }

    /**
     * 把字段变量（含点路径）替换为占位变量，placeholders 记录 变量名 → 占位名（按出现顺序）。
     * 跳过数字、字符串字面量、函数名和关键字。
     */
    static String rewrite(String expression, Map<String, String> placeholders) {
        StringBuilder out = new StringBuilder(expression.length() + 16);
        int n = expression.length();
        int i = 0;
        while (i < n) {
            char c = expression.charAt(i);
            // Quoted text is copied as is up to the matching quote, or to the end when it is never
            // closed, so words inside strings are never replaced.
            if (c == '\'' || c == '"') {
                int j = expression.indexOf(c, i + 1);
                j = j < 0 ? n : j + 1;
                out.append(expression, i, j);
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expression.charAt(j)) || expression.charAt(j) == '.'
                        || expression.charAt(j) == '_')) {
                    j++;
                }
                out.append(expression, i, j);
                i = j;
            } else if (isIdentStart(c)) {
                int j = i;
                while (j < n) {
                    char d = expression.charAt(j);
                    if (isIdentPart(d)) {
                        j++;
                    } else if (d == '.' && j + 1 < n && isIdentStart(expression.charAt(j + 1))) {
                        j++;
                    } else {
                        break;
                    }
                }
                String token = expression.substring(i, j);
                int k = j;
                while (k < n && Character.isWhitespace(expression.charAt(k))) {
                    k++;
                }
                // Whitespace is looked past only to find a following "(", so abs (amount) keeps
                // abs as a function name; the whitespace itself is copied on later passes.
                boolean function = k < n && expression.charAt(k) == '(';
                if (function || KEYWORDS.contains(token.toLowerCase())) {
                    out.append(token);
                } else {
                    // A repeated field reuses its placeholder, e.g. "(amount + entryentity.tax) /
                    // 2 - amount" becomes "(__frm_v0 + __frm_v1) / 2 - __frm_v0".
                    String ph = placeholders.get(token);
                    if (ph == null) {
                        ph = PLACEHOLDER + placeholders.size();
                        placeholders.put(token, ph);
                    }
                    out.append(ph);
                }
                i = j;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_' || c == '$';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }

    /** 除法按 10 位小数计算，结果去掉多余的末尾 0（不少于各变量的小数位数），值不变 */
    private static BigDecimal normalizeScale(BigDecimal result, BigDecimal[] values) {
        // The scale starts at 0, so the result never gets a negative scale such as 1E+2.
        int scale = 0;
        for (BigDecimal v : values) {
            scale = Math.max(scale, v.scale());
        }
        if (result.scale() <= scale) {
            return result;
        }
        // Only trailing zeros are removed, so setScale needs no rounding; e.g. 2.5000000000 with
        // input scales 2 and 0 becomes 2.50.
        return result.setScale(Math.max(scale, result.stripTrailingZeros().scale()));
    }

    /**
     * Used for both variable values and the JEXL result; the result is never null.
     */
    static BigDecimal toBigDecimal(Object value) {
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Integral types convert exactly through long.
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        // Other numbers go through their decimal text, so a Double 0.1 becomes 0.1 rather than its
        // exact binary value.
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        // Text is parsed after trimming; blank or unparsable text counts as zero, and so does any
        // other value whose string form is not a number.
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }
}
