// Stand-in for the host platform's class kd.bos.exception.KDBizException, written from this project's callers.
package kd.bos.exception;

/** 业务异常：提示给用户的错误。 */
public class KDBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(message);
	}
}
