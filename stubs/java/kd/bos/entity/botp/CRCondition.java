// Stand-in for the host platform's class kd.bos.entity.botp.CRCondition, written from this project's callers.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

/** 条件：一段公式表达式（字段用实体上的点路径书写）。 */
public class CRCondition {

	private String expression;

	public CRCondition() {
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/** 条件的完整公式文本；表达式里的字段已是完整路径，原样返回（空表达式返回空串）。 */
	public String buildFullFormula(MainEntityType entityType) {
		return expression == null ? "" : expression;
	}
}
