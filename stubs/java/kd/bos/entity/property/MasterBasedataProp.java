// Stand-in for the host platform's class kd.bos.entity.property.MasterBasedataProp, written from this project's callers.
package kd.bos.entity.property;

/** 基础资料的主档引用（masterid，元数据类型 master:&lt;实体&gt;）；保存时为空则取本行 id。 */
public class MasterBasedataProp extends BasedataProp {

	public MasterBasedataProp(String name, String baseEntityId) {
		super(name, "master", baseEntityId);
	}
}
