// Stand-in for the host platform's class kd.bos.threads.ThreadPools, written from this project's callers.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 异步任务：提交到一个共享的后台守护线程上执行，任务带着调用方 RequestContext 的副本运行。
 * 只有一个工作线程，所以任务按提交顺序一个接一个执行。
 */
public class ThreadPools {

	/**
	 * Here one daemon worker runs every task in submission order, whereas the platform's pools run
	 * tasks concurrently, so order seen in this stub does not carry over.
	 */
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "kd-threadpools");
		thread.setDaemon(true);
		return thread;
	});

	private static final Log LOG = LogFactory.getLog(ThreadPools.class);
	private static final Object LOCK = new Object();
	private static int pending;

	private ThreadPools() {
	}

	public static void executeOnce(String taskName, Runnable task) {
		RequestContext caller = RequestContext.get();
		final RequestContext copy = new RequestContext();
		copy.setTenantId(caller.getTenantId());
		copy.setTraceId(caller.getTraceId());
		copy.setCurrUserId(caller.getCurrUserId());
		synchronized (LOCK) {
			pending++;
		}
		EXECUTOR.execute(() -> {
			RequestContext.set(copy);
			try {
				task.run();
			} catch (RuntimeException e) {
				LOG.error("task '" + taskName + "' failed", e);
			} finally {
				RequestContext.set(null);
				synchronized (LOCK) {
					pending--;
					LOCK.notifyAll();
				}
			}
		});
	}

	/**
	 * 等待已提交的任务全部结束（供测试和示例使用）。
	 *
	 * @return true 表示在超时前已全部结束
	 */
	public static boolean awaitTasks(long timeoutMillis) {
		long deadline = System.currentTimeMillis() + timeoutMillis;
		synchronized (LOCK) {
			while (pending > 0) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				try {
					LOCK.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
			return true;
		}
	}
}
