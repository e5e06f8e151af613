// Stand-in for the host platform's class kd.bos.dataentity.metadata.IDataEntityType, written from this project's callers.
package kd.bos.dataentity.metadata;

/** 数据实体类型：名称即实体（或分录）标识。 */
public interface IDataEntityType {

	String getName();
}
