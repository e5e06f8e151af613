// Stand-in for the host platform's class kd.bos.dataentity.entity.LocaleString, written from this project's callers.
package kd.bos.dataentity.entity;

/** 多语言文本；这里只有一种语言，内容即文本。 */
public class LocaleString {

	private final String value;

	public LocaleString(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LocaleString && java.util.Objects.equals(value, ((LocaleString) o).value);
	}

	@Override
	public int hashCode() {
		return value == null ? 0 : value.hashCode();
	}
}
