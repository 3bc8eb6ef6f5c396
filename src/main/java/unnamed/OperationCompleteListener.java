/*
 * Listener for an asynchronous I/O operation that marks the user ready again once the operation
 * completes, whatever its outcome. The queued write passed to the constructor is not kept.
 */
package unnamed;

import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;

final class OperationCompleteListener implements IoFutureListener {
	private RoomUser userSession;

	public OperationCompleteListener(QueuedWrite queuedWrite,
			RoomUser userSession) {
		this.userSession = userSession;
	}

	public final void operationComplete(IoFuture future) {
		this.userSession.setReady(true);
	}
}
