/*
 * Parses a credit expression string into the document fields it mentions. The constructor rewrites
 * spaced "and"/"or" into &&/||. It then splits the text at operator and space characters and drops
 * empty, numeric, logic and quoted tokens. Each remaining token becomes a Field resolved against
 * the entity's metadata. A null expression leaves the expression null and the field list empty.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度计算的Formula<br>
 * 表达式 
 * 一组Filed,ex: sdm_salseorder.sdm_salseorderentry.F_SFQM_ANS_ISKQ_0 &&
 * sdm_salseorder.sdm_salseorderentry.F_SFQM_ANS_ISKQ_1
 * 
 */
@SdkDeprecated
public class CreditFormula {
	/**
	 * 表达式
	 */
	private String expression;
	/**
	 * 表达式包含的单据字段
	 */
	private List<Field> fields=new LinkedList<>();

	public CreditFormula(String entityKey, String expression) {
		if(expression==null){
			return;
		}	
		this.expression=expression;
		// Only words with a space on each side are replaced; in "a and(b)" the "and" stays, and
		// isLogic drops it as a token.
		this.expression=this.expression.replace(" and ", " && ").replace(" or ", " || ");
		List<String> formulaKeys = getFormulaKeys();
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		for (String formulaKey : formulaKeys) {
			Field field=new Field(formulaKey, dataEntityType);
			fields.add(field);
		}
	}

	public String getExpression() {
		return expression;
	}

	public List<Field> getFields() {
		return fields;
	}

	private List<String> getFormulaKeys() {
		List<String> keys = new ArrayList<>();
		StringBuilder tokenBuilder = new StringBuilder();
		char[] charArray = expression.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			// Each operator character ends the current token. For example, "qty>=10 && amt" yields
			// qty, an empty token, 10, empty tokens and amt, so only qty and amt are kept.
			if (isOperator(charArray[i])) {
				String token=tokenBuilder.toString();
				if(token.length()>0 && !isNumber(token.charAt(0))&& !isLogic(token) && !isStringConst(token)) {
					keys.add(token);
				}		
				tokenBuilder = new StringBuilder();
			} else {
				tokenBuilder.append(charArray[i]);
			}
		}
		// The last token has no operator after it, so it goes through the same filter once the
		// loop ends.
		if (tokenBuilder.length() > 0) {
			String token=tokenBuilder.toString();
			if(token.length()>0 && !isNumber(token.charAt(0))&& !isLogic(token) && !isStringConst(token)) {
				keys.add(token);
			}	
		}
		return keys;
	}

	/**
	 * Dots and underscores are not operators, so a path such as entry.field stays one token for
	 * Field to split.
	 */
	private boolean isOperator(char c) {
		return '+' == c || '-' == c || '*' == c || '/' == c || '(' == c || ')' == c || '=' == c || '>' == c || '<' == c
				|| ' ' == c || '&' == c || '|' == c;
	}

	private boolean isNumber(char c) {
		return c >= '0' && c <= '9';
	}

	private boolean isLogic(String str) {
		return "and".equals(str) || "or".equals(str);
	}

	private boolean isStringConst(String str) {
		return '\''==str.charAt(0) && '\''==str.charAt(str.length()-1);
	}

	@Override
	public String toString() {
		return this.expression;
	}

}
