// Stand-in for the host platform's class kd.bos.entity.botp.runtime.TableDefine, written from this project's callers.
package kd.bos.entity.botp.runtime;

/** 物理表定义：表所属的实体。 */
public class TableDefine {

	private final String entityNumber;

	public TableDefine(String entityNumber) {
		this.entityNumber = entityNumber;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
