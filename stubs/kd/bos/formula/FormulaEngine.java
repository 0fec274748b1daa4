/* Stand-in for the host ERP platform (kd.bos): formula helpers; extracts the field names an expression refers to. */
package kd.bos.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public final class FormulaEngine {
	/** 运算关键字与字面量，不算变量 */
	private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(
			"and", "or", "not", "in", "is", "null", "like", "true", "false", "between", "exists", "case", "when",
			"then", "else", "end", "if", "mod", "div"));

	private FormulaEngine() {
	}

	/**
	 * Field names referenced by the expression, in order of first use: identifiers and dotted paths
	 * (e.g. entry.material.number), not inside quotes, not function names, not keywords or numbers.
	 */
	public static String[] extractVariables(String expression) {
		Set<String> vars = new LinkedHashSet<>();
		if (expression == null) {
			return new String[0];
		}
		String s = expression;
		int n = s.length();
		int i = 0;
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				int j = i + 1;
				while (j < n && s.charAt(j) != c) {
					j++;
				}
				i = j + 1;
			} else if (Character.isDigit(c)) {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '.')) {
					j++;
				}
				i = j;
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int j = i;
				while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$'
						|| (s.charAt(j) == '.' && j + 1 < n && (Character.isLetter(s.charAt(j + 1)) || s.charAt(j + 1) == '_')))) {
					j++;
				}
				String word = s.substring(i, j);
				int k = j;
				while (k < n && Character.isWhitespace(s.charAt(k))) {
					k++;
				}
				boolean function = k < n && s.charAt(k) == '(';
				if (!function && !KEYWORDS.contains(word.toLowerCase(Locale.ROOT))) {
					vars.add(word);
				}
				i = j;
			} else {
				i++;
			}
		}
		return vars.toArray(new String[0]);
	}
}
