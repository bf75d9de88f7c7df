/*
 * Holds one property of the condition editor as a plain mutable bean. Each field has a getter and
 * a setter, and no setter checks or converts its value. For the function entries that
 * ExpressionPropUtils builds, number is the function's number, entityNumber holds the effect scope
 * and the data type joined by an underscore, type is the function marker, and param is the
 * function group.
 */
package kd.bos.workflow.engine.rule.expression.property;

import java.util.List;

/**
 * A property offered in the condition editor: a bill field, or a function applied to one.
 */
public class ExpressionProperty {
	private String number;
	/**
	 * For a function property, this holds "<effect scope>_<data type>" rather than an entity
	 * number, as ExpressionPropUtils.functionProp sets it.
	 */
	private String entityNumber;
	/**
	 * This is a primitive, so a count that was never set reads as 0, not null.
	 */
	private int entryCount;
	private String entryPath;
	private String controlType;
	private String valuetype;
	private String expression;
	private String comparetype;
	/**
	 * This is a primitive, so it stays false until setHasquotes(true) is called.
	 */
	private boolean hasquotes;
	private String type;
	/**
	 * For function properties, this holds the function group (collection or enum) that
	 * functionProp passes in.
	 */
	private String param;
	private List<Object> items;
	private String multiPropKey;
	private String parseType;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEntityNumber() {
		return entityNumber;
	}

	public void setEntityNumber(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public int getEntryCount() {
		return entryCount;
	}

	public void setEntryCount(int entryCount) {
		this.entryCount = entryCount;
	}

	public String getEntryPath() {
		return entryPath;
	}

	public void setEntryPath(String entryPath) {
		this.entryPath = entryPath;
	}

	public String getControlType() {
		return controlType;
	}

	public void setControlType(String controlType) {
		this.controlType = controlType;
	}

	public String getValuetype() {
		return valuetype;
	}

	public void setValuetype(String valuetype) {
		this.valuetype = valuetype;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getComparetype() {
		return comparetype;
	}

	public void setComparetype(String comparetype) {
		this.comparetype = comparetype;
	}

	public boolean isHasquotes() {
		return hasquotes;
	}

	public void setHasquotes(boolean hasquotes) {
		this.hasquotes = hasquotes;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}

	public List<Object> getItems() {
		return items;
	}

	/**
	 * The caller's list itself is kept, not a copy, so later changes to that list show through
	 * getItems.
	 */
	public void setItems(List<Object> items) {
		this.items = items;
	}

	public String getMultiPropKey() {
		return multiPropKey;
	}

	public void setMultiPropKey(String multiPropKey) {
		this.multiPropKey = multiPropKey;
	}

	public String getParseType() {
		return parseType;
	}

	public void setParseType(String parseType) {
		this.parseType = parseType;
	}
}
