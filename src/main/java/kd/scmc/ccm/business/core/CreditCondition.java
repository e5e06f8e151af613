/*
 * Gathers the document fields that a CRCondition on a given entity reads. The constructor builds
 * the condition's full formula from the entity's metadata and extracts its variables with
 * FormulaEngine. It wraps each variable as a Field, then parses the raw expression through
 * CreditFormula and appends that formula's fields as well. A null condition leaves both the field
 * list empty and the condition null.
 */
package kd.scmc.ccm.business.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.formula.FormulaEngine;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 额度计算的执行条件<br>
 * 一组Filed,一个表达式<br>
 * ex:sdm_salseorder.sdm_salseorderentry.F_SFQM_ANS_EQ
 * 
 * 
 */
@SdkDeprecated
public class CreditCondition {
	/**
	 * Receives both the extracted variables and the expression's tokens, and nothing removes
	 * repeats, so one key can appear more than once.
	 */
	private List<Field> fields=new LinkedList<>();
	private CRCondition condition;

	public CreditCondition(String entityKey, CRCondition condition) {
		if (condition == null) {
			// The object stays empty here: getFields returns an empty list and getCondition
			// returns null.
			return;
		}
		this.condition = condition;
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		// getConditionFields reads this.condition, so it must run after the assignment above.
		List<String> conditionFields = getConditionFields(entityKey);
		for (String key : conditionFields) {
			fields.add(new Field(key, dataEntityType));	
		}
		
		String expression = condition.getExpression();//过滤条件可以包含单据体指标，同时也可以包含非单据体，所以只能取获取，不能通过field的entrykey去判断，这样判断的结果是不准确的
		CreditFormula creditFormula=new CreditFormula(entityKey, expression);
		fields.addAll(creditFormula.getFields());	
	}
	private List<String> getConditionFields(String entityKey){
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityKey);
		String fullFormula = this.condition.buildFullFormula(dataEntityType);
		String[] extractVariables = FormulaEngine.extractVariables(fullFormula);
		return new ArrayList<String>(Arrays.asList(extractVariables));
	}
	public List<Field> getFields() {
		return fields;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	public CRCondition getCondition() {
		return condition;
	}

	public void setCondition(CRCondition condition) {
		this.condition = condition;
	}

}
