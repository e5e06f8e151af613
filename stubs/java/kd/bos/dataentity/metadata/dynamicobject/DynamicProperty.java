// Stand-in for the host platform's class kd.bos.dataentity.metadata.dynamicobject.DynamicProperty, written from this project's callers.
package kd.bos.dataentity.metadata.dynamicobject;

/**
 * 属性：名称 + 字段类型（元数据文件里的类型：text、int、decimal、date、boolean、long；
 * 查询结果列为 any）。引用、分录属性见 kd.bos.entity.property 下的子类。
 */
public class DynamicProperty {

	private final String name;
	private final String fieldType;

	public DynamicProperty(String name, String fieldType) {
		this.name = name;
		this.fieldType = fieldType;
	}

	public String getName() {
		return name;
	}

	public String getFieldType() {
		return fieldType;
	}

	@Override
	public String toString() {
		return name + ":" + fieldType;
	}
}
