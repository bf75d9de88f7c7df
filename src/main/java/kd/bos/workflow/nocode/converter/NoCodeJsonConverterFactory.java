package kd.bos.workflow.nocode.converter;

import java.util.HashMap;
import java.util.Map;

/**
 * The converters by the stencil type they convert; "BPMNDiagram" converts a whole process.
 */
public class NoCodeJsonConverterFactory {
	private static final Map<String, INoCodeJsonConverter> CONVERTERS = new HashMap<>();

	static {
		// Only the whole-process converter is registered here; getConverter returns null for every
		// other type.
		CONVERTERS.put("BPMNDiagram", new ProcessNoCodeJsonConverter());
	}

	private NoCodeJsonConverterFactory() {
	}

	/** The converter of the type, or null. */
	public static INoCodeJsonConverter getConverter(String type) {
		return CONVERTERS.get(type);
	}
}
