package kd.bos.workflow.bpmn.graph.codec;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Bean helpers of the graph codec.
 */
public class GraphCodecUtils {

	private GraphCodecUtils() {
	}

	/**
	 * The bean's property read through its getter; null when the bean is null, has no such
	 * readable property, or the getter fails.
	 */
	public static Object safeGetPropertyValue(Object bean, String propertyName) {
		if (bean == null) {
			return null;
		}
		try {
			// Introspector also lists the read-only "class" property, so the name "class" returns
			// the bean's Class.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(bean.getClass()).getPropertyDescriptors()) {
				if (pd.getName().equals(propertyName) && pd.getReadMethod() != null) {
					// The first matching getter wins. An exception it throws gives null instead of
					// propagating.
					return pd.getReadMethod().invoke(bean);
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}
}
