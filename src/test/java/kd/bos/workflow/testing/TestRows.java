package kd.bos.workflow.testing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Writes the rows a test starts from, and process models. */
public final class TestRows {

	private TestRows() {
	}

	/** Saves a new object of the entity with the given (property, value) pairs; gives its id. */
	public static long insert(String entityNumber, Object... pairs) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entityNumber);
		// Pairs alternate name and value. With an odd count, the last name has no value and
		// pairs[i + 1] throws ArrayIndexOutOfBoundsException. A name that is not a String throws
		// ClassCastException.
		for (int i = 0; i < pairs.length; i += 2) {
			o.set((String) pairs[i], pairs[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		return ((Number) o.getPkValue()).longValue();
	}

	/** A text in Chinese and English. */
	public static LocaleString text(String zh, String en) {
		LocaleString text = new LocaleString("zh_CN", zh);
		text.setItem("en_US", en);
		return text;
	}

	/** Deploys the model: its graph JSON as a resource and a definition reading it; gives the definition id. */
	public static long deploy(String graphJson) {
		long resourceId = insert("wf_resource", "type", "graph_json", "data", graphJson);
		// Unlike ProcessRuns.deploy, this definition names no entity or operation.
		return insert("wf_processdefinition", "resourceId", resourceId);
	}

	/**
	 * The graph JSON of a process (its properties as a JSON object) whose nodes follow one another,
	 * each "id:stencil" or "id:stencil:{properties}".
	 */
	public static String model(String processProperties, String... nodes) {
		StringBuilder shapes = new StringBuilder();
		for (int i = 0; i < nodes.length; i++) {
			// The limit of 3 keeps colons inside the properties. "a:UserTask:{'x':'y:z'}" gives
			// ["a", "UserTask", "{'x':'y:z'}"].
			String[] node = nodes[i].split(":", 3);
			// Flow i joins node i to node i + 1. The last node has no outgoing flow.
			String outgoing = i + 1 < nodes.length ? "{'resourceId':'Flow" + i + "'}" : "";
			shapes.append(i == 0 ? "" : ",").append("{'resourceId':'").append(node[0]).append("','stencil':{'id':'").append(node[1])
					.append("'},'properties':").append(node.length > 2 ? node[2] : "{}").append(",'outgoing':[").append(outgoing).append("]}");
			if (i + 1 < nodes.length) {
				shapes.append(",{'resourceId':'Flow").append(i).append("','stencil':{'id':'SequenceFlow'},'target':{'resourceId':'")
						.append(nodes[i + 1].split(":", 3)[0]).append("'}}");
			}
		}
		// model("{}", "s:StartNoneEvent", "e:EndNoneEvent") gives three shapes: s, whose outgoing
		// is Flow0; Flow0, targeting e; and e.
		return "{'resourceId':'canvas','stencil':{'id':'BPMNDiagram'},'properties':" + processProperties + ",'childShapes':[" + shapes + "]}";
	}
}
