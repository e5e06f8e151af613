// Stand-in for the host platform's class kd.bos.entity.LinkEntryType, written from this project's callers.
package kd.bos.entity;

import kd.bos.entity.property.BigIntProp;

/**
 * 分录的关联分录（BOTP 上游关系）：每行记录一个源单分录行，
 * 字段为 &lt;名称&gt;_sid（源分录行 id）、&lt;名称&gt;_sbillid（源单 id）、&lt;名称&gt;_stableid（源分录表 id）。
 */
public class LinkEntryType extends EntryType {

	private final BigIntProp sIdProp;
	private final BigIntProp sBillIdProp;
	private final BigIntProp sTableIdProp;

	public LinkEntryType(String name) {
		super(name);
		sIdProp = new BigIntProp(name + "_sid");
		sBillIdProp = new BigIntProp(name + "_sbillid");
		sTableIdProp = new BigIntProp(name + "_stableid");
	}

	public BigIntProp getSIdProp() {
		return sIdProp;
	}

	public BigIntProp getSBillIdProp() {
		return sBillIdProp;
	}

	public BigIntProp getSTableIdProp() {
		return sTableIdProp;
	}
}
