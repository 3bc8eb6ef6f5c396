package unnamed;

import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;

final class OperationCompleteListener implements IoFutureListener {
	private RoomUser userSession;

	public OperationCompleteListener(Connector connector,
			RoomUser userSession) {
		this.userSession = userSession;
	}

	public final void operationComplete(IoFuture future) {
		this.userSession.setLoggedIn(true);
	}
}
