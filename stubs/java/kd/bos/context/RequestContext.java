// Stand-in for the host platform's class kd.bos.context.RequestContext, written from this project's callers.
package kd.bos.context;

import java.util.UUID;

/**
 * 请求上下文（租户、跟踪号、当前用户），每个线程一份。线程池的线程由 ThreadPools 显式复制调用方的上下文。
 */
public class RequestContext {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

	private String tenantId;
	private String traceId;
	private long currUserId;

	/** 新上下文带一个随机的跟踪号，租户为空，用户为 0。 */
	public RequestContext() {
		this.traceId = UUID.randomUUID().toString().replace("-", "");
	}

	/** 当前线程的上下文；线程还没有时新建一个并留在线程上。 */
	public static RequestContext get() {
		RequestContext context = CURRENT.get();
		if (context == null) {
			context = new RequestContext();
			CURRENT.set(context);
		}
		return context;
	}

	/** 设置当前线程的上下文；null 清除。 */
	public static void set(RequestContext context) {
		if (context == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(context);
		}
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
