// Stand-in for the host platform's class kd.bos.servicehelper.user.UserServiceHelper, written from this project's callers.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MemoryStore;

/** 当前用户（请求上下文里的用户 id，用户数据为实体 bos_user）。 */
public class UserServiceHelper {

	public static long getCurrentUserId() {
		return RequestContext.get().getCurrUserId();
	}

	/** 当前用户的数据包；用户不存在时返回 null。 */
	public static DynamicObject getCurrentUser(String selectors) {
		return MemoryStore.loadByPk("bos_user", getCurrentUserId(), selectors);
	}
}
