// Stand-in for the host platform's class kd.bos.db.DBRoute, written from this project's callers.
package kd.bos.db;

/** 数据库路由；这里只有一个进程内存储，路由只记名称。 */
public class DBRoute {

	private final String routeKey;

	private DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public static DBRoute of(String routeKey) {
		return new DBRoute(routeKey);
	}

	@Override
	public String toString() {
		return routeKey;
	}
}
