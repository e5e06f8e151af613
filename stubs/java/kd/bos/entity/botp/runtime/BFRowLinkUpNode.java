// Stand-in for the host platform's class kd.bos.entity.botp.runtime.BFRowLinkUpNode, written from this project's callers.
package kd.bos.entity.botp.runtime;

import java.util.LinkedHashMap;
import java.util.Map;

/** 上查关联树的节点：本行及其直接源行（源行节点再有自己的源行）。 */
public class BFRowLinkUpNode {

	private final BFRowId rowId;
	private final Map<BFRowId, BFRowLinkUpNode> sNodes = new LinkedHashMap<>();

	public BFRowLinkUpNode(BFRowId rowId) {
		this.rowId = rowId;
	}

	public BFRowId getRowId() {
		return rowId;
	}

	/** 直接源行节点，没有源行时为空。 */
	public Map<BFRowId, BFRowLinkUpNode> getSNodes() {
		return sNodes;
	}
}
