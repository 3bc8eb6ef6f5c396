package unnamed;

public final class ChatServlet extends Servlet {

    public ChatServlet() {
        super( new DefaultRouter() );
    }

}
