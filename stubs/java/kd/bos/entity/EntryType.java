// Stand-in for the host platform's class kd.bos.entity.EntryType, written from this project's callers.
package kd.bos.entity;

/** 分录的类型：分录行的 getDataEntityType()。 */
public class EntryType extends EntityType {

	public EntryType(String name) {
		super(name);
	}
}
