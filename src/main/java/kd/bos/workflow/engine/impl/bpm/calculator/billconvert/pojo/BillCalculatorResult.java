package kd.bos.workflow.engine.impl.bpm.calculator.billconvert.pojo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.workflow.engine.impl.persistence.entity.runtime.ExecutionEntity;

/**
 * What a bill calculator found: the target bills by entity number (none when the target node
 * keeps the execution's bill), how they were found, and the calculation's log.
 */
public class BillCalculatorResult {

	private final String type;
	/**
	 * False until set.
	 */
	private boolean scuess;
	private String conversionType;
	/**
	 * Linked collections keep the order in which bills were added. The execution goes on with the
	 * first entity and its first key, so the adding order decides the bill. A key added twice
	 * under one entity is kept once.
	 */
	private final Map<String, Set<Object>> targetBills = new LinkedHashMap<>();
	private final List<String> logs = new ArrayList<>();

	private BillCalculatorResult(String type) {
		this.type = type;
	}

	/** An empty result of the context's calculator, for the execution. */
	public static BillCalculatorResult createInstance(BillCalculatorCtx context, ExecutionEntity execution) {
		return new BillCalculatorResult(context.getType());
	}

	public String getType() {
		return type;
	}

	public boolean isScuess() {
		return scuess;
	}

	public void setScuess(boolean scuess) {
		this.scuess = scuess;
	}

	public String getConversionType() {
		return conversionType;
	}

	public void setConversionType(String conversionType) {
		this.conversionType = conversionType;
	}

	public void addTargetBill(String entityNumber, Object pk) {
		targetBills.computeIfAbsent(entityNumber, k -> new LinkedHashSet<>()).add(pk);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, Set<Object>> getTargetBills() {
		return targetBills;
	}

	public void logInfo(String info) {
		logs.add(info);
	}

	public List<String> getLogs() {
		return logs;
	}
}
