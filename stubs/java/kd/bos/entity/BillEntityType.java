// Stand-in for the host platform's class kd.bos.entity.BillEntityType, written from this project's callers.
package kd.bos.entity;

/** 单据的主实体元数据（元数据文件 kind = bill）。 */
public class BillEntityType extends MainEntityType {

	public BillEntityType(String name) {
		super(name);
	}
}
