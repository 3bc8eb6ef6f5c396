package unnamed;

/**
 * RPF, the one request run mode 4 registers in place of the admin commands. The code shows no
 * more of it than its name: the request is answered with itself.
 */
public class RpfHandler implements ActionHandler {
	public final void handle(ClientConnection conn, Object data) {
		conn.write(((Message) data).clone());
	}
}
