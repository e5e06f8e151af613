// Stand-in for the host platform's class kd.bos.dataentity.resource.ResManager, written from this project's callers.
package kd.bos.dataentity.resource;

/**
 * 多语言资源：这里只有一种语言，返回传入的文本本身。
 */
public class ResManager {

	private ResManager() {
	}

	/**
	 * 不带参数时原样返回 text；带参数时填充占位符：文本含 "{0}" 式占位符则把 "{i}" 换成第 i 个参数，
	 * 否则按 String.format 的 "%s" / "%1$s" 式填充。
	 */
	public static String loadKDString(String text, String resourceId, String project, Object... args) {
		// resourceId and project are ignored here; the platform translates the text by resourceId.
		if (text == null || args == null || args.length == 0) {
			return text;
		}
		if (text.contains("{0}")) {
			String result = text;
			for (int i = 0; i < args.length; i++) {
				result = result.replace("{" + i + "}", String.valueOf(args[i]));
			}
			return result;
		}
		return String.format(text, args);
	}
}
