// Stand-in for the host platform's class kd.bos.formula.FormulaEngine, written from this project's callers.
package kd.bos.formula;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class FormulaEngine {

	private static final Set<String> KEYWORDS = new HashSet<>(
			Arrays.asList("and", "or", "not", "null", "true", "false"));

	private FormulaEngine() {
	}

	/**
	 * 公式中出现的变量（带点的标识符，如 "billentry.material.number"），按首次出现的顺序、去重。
	 * 引号中的字符串、数字、关键字 and/or/not/null/true/false 与函数名（后跟 "("）不算变量。
	 */
	public static String[] extractVariables(String formula) {
		Set<String> variables = new LinkedHashSet<>();
		if (formula == null) {
			return new String[0];
		}
		int length = formula.length();
		int i = 0;
		while (i < length) {
			char c = formula.charAt(i);
			if (c == '\'' || c == '"') {
				// 跳过字符串，直到相同的引号
				int end = formula.indexOf(c, i + 1);
				i = end < 0 ? length : end + 1;
			} else if (Character.isDigit(c)) {
				// 跳过数字（含小数点、指数等）
				while (i < length && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '.')) {
					i++;
				}
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int start = i;
				while (i < length && (Character.isLetterOrDigit(formula.charAt(i)) || formula.charAt(i) == '_'
						|| formula.charAt(i) == '$' || formula.charAt(i) == '.')) {
					i++;
				}
				String name = formula.substring(start, i);
				while (name.endsWith(".")) {
					name = name.substring(0, name.length() - 1);
				}
				int next = i;
				while (next < length && Character.isWhitespace(formula.charAt(next))) {
					next++;
				}
				boolean isFunction = next < length && formula.charAt(next) == '(';
				if (!isFunction && !KEYWORDS.contains(name.toLowerCase())) {
					variables.add(name);
				}
			} else {
				i++;
			}
		}
		return variables.toArray(new String[0]);
	}
}
