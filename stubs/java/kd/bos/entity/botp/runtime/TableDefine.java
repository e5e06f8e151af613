// Stand-in for the host platform's class kd.bos.entity.botp.runtime.TableDefine, written from this project's callers.
package kd.bos.entity.botp.runtime;

/** 物理表定义：表 id 与它所属的实体。 */
public class TableDefine {

	private final Long tableId;
	private final String entityNumber;

	public TableDefine(Long tableId, String entityNumber) {
		this.tableId = tableId;
		this.entityNumber = entityNumber;
	}

	public Long getTableId() {
		return tableId;
	}

	public String getEntityNumber() {
		return entityNumber;
	}
}
