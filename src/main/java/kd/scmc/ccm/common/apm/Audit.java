/*
 * Factory for no-op Auditable scopes; the name is ignored, so wrapping a call in
 * try-with-resources costs nothing.
 */
package kd.scmc.ccm.common.apm;

import kd.bos.audit.Auditable;

/**
 * 服务调用的监控范围（APM）：调用方用 try-with-resources 包住一次服务调用。
 * 这里不采集任何指标，结束时什么也不做。
 */
public class Audit {

	private Audit() {
	}

	public static Auditable audit(String name) {
		return () -> {
		};
	}
}
