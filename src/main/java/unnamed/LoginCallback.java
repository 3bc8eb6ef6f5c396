package unnamed;

import com.alsara.core.util.LogEvent;
import com.alsara.core.util.LogHub;
import com.alsara.core.util.LogSource;
import com.alsara.jchat.ChatServer;
import com.alsara.jchat.util.AuthUrlExecutor;
import com.alsara.jchat.util.RetryingRequest;

final class LoginCallback extends RetryingRequest
{
  private String password;
  protected final String ticket;
  private String clientInfo;

  public LoginCallback(LoginHandler handler, RoomUser user, String name, String password, String ticket, String clientInfo)
  {
    super(user, name, password);
    this.password = password;
    this.ticket = ticket;
    this.clientInfo = clientInfo;
  }

  @Override
  public final void onResult(int status, Exception ex)
  {
    try {
      ChatGroup room = this.user.getRoom();

      if ((status == 0) || (status == 5)) {
        Runnable removedTask = null;
        synchronized (room.getUserLock()) {
          RoomUser existUser = room.findUser(this.name);
          // For non-URL logins, an empty password turns a name clash into status 2. A non-empty
          // password kicks the existing user instead.
          if ((existUser != null) && (this.user.getLoginType() != ChatServer.dbTypeUrl)) {
            if (this.password.length() == 0) {
              status = 2;
            } else {
              removedTask = new DisconnectTask(this, existUser);
            }
          }

          if (status != 2) {
            this.user.setCredentials(this.name, this.password);
          }
        }
        // The disconnect runs after the user lock is released.
        if (removedTask != null) {
          removedTask.run();
        }
      }
      // Status 2 with an empty password is retried while canRetry allows.
      if ((status == 2) && (this.password.length() == 0) && (canRetry())) {
        retry();
        return;
      }
      Message reply = new Message("Login");
      // Status 0 adds the user to the user list but does not join the room. Status 5 marks the
      // user authenticated and joins the room.
      if (status == 0) {
        reply.put("userid", this.user.getNick());
        this.user.clearState();
        this.user.setClientInfo(this.clientInfo);
        if ((room.isPuEnabled()) && (room.isPuAllowed())) {
          reply.put("mt", room.getLogsType() + "");
          reply.put("puurl", room.getPuUrl());
          reply.put("pufn", room.getPuFileName());
        }
        // A ticket that checkName accepts (0) becomes the user's key. For result 1, auth type 4
        // checks the name through the auth URL and returns here, leaving the reply to the
        // callback. Other auth types try isNameFree.
        if (this.ticket.length() > 0) {
          int result = room.checkName(this.ticket, this.user.getNick(), this.user.userInfo.getKey());
          if (result == 0) {
            this.user.userInfo.setKey(this.ticket);
          } else if (result == 1)
          {
            if (room.getAuthType() == ChatServer.dbTypeUrl) {
              ResultCallback callback = new ResultCallback(this, this.user, "", room, reply);
              AuthUrlExecutor.requestUrl(LoginHandler.buildAuthUrl(this.ticket, "", room), callback);
              return;
            } else if (room.isNameFree(this.ticket))
            {
              this.user.userInfo.setKey(this.ticket);
            }
          }
        }
        finishLoginSilently(room, reply);
      }
      if(status==5){
    	  reply.put("userid", this.user.getNick());
          this.user.clearState();
          this.user.setClientInfo(this.clientInfo);
          user.setAuthenticated(true);
          reply = LoginHandler.appendRoomSettings(reply, room);
          reply.put("eec", room.isEecEnabled() ? "1" : "0");
          if ((room.isPuEnabled()) && (room.isPuAllowed())) {
              reply.put("mt", room.getLogsType() + "");
              reply.put("puurl", room.getPuUrl());
              reply.put("pufn", room.getPuFileName());
            
          }
          if (this.ticket.length() > 0) {
            int result = room.checkName(this.ticket, this.user.getNick(), this.user.userInfo.getKey());
            if (result == 0) {
              this.user.userInfo.setKey(this.ticket);
            } else if (result == 1)
            {
              if (room.getAuthType() == ChatServer.dbTypeUrl) {
                SkinChangeCallback callback = new SkinChangeCallback(this, this.user, "", room, reply);
                AuthUrlExecutor.requestUrl(LoginHandler.buildAuthUrl(this.ticket, "", room), callback);
                return;
              } else if (room.isNameFree(this.ticket))
              {
                this.user.userInfo.setKey(this.ticket);
              }
            }
          }
          finishLogin(room, reply);
      }else {
        room.appendLoginLog(this.name + " login -- " + LoginHandler.LOGIN_RESULT_NAMES[status]);
      }
      sendLoginResult(status, room, reply);
    } catch (Exception e) {
      // Exceptions are only logged, and then no reply is sent.
      LogHub.getInstance().log(new LogEvent(new LogSource(LoginHandler.log), "Check user exist callback execute method catched error: " + e, 2));
    }
  }

  final void finishLogin(ChatGroup room, Message reply)
  {
    reply.put("nickname", this.user.userInfo.getKey());

    this.user.initSession();

    reply.putAll(this.user.getExtraParams());
    if (this.user.getClientTag().length() > 0) {
      reply.put("c", this.user.getClientTag());
    }
    room.monitorLogger.logAction(this.user, 1);
    room.logAdminLogin(this.user);
  }

  final void finishLoginSilently(ChatGroup room, Message reply)
  {
    reply.put("nickname", this.user.userInfo.getKey());
    // The session is set up only when a password was given.
    if (this.password.length() > 0) {
      this.user.initSession();
      reply.putAll(this.user.getExtraParams());
    }
    if (this.user.getClientTag().length() > 0) {
      reply.put("c", this.user.getClientTag());
    }
    room.monitorLogger.logAction(this.user, 1);
  }

  final void sendLoginResult(int result, ChatGroup room, Message reply) {
    reply.put("result", Integer.toString(result));
    String ecn = room.isEcnEnabled() ? "1" : "0";

    // "ecp" is sent only when "ecn" is enabled.
    if (room.isEcnEnabled()) {
      reply.put("ecp", room.isEcpEnabled() ? "1" : "0");
    }
    String ebl = room.isBlacklistEnabled() ? "1" : "0";
    reply.put("ecn", ecn);
    reply.put("mml", room.getMessageConfig().getMaxMessageLength() + "");
    reply.put("mpr", room.getMessageConfig().getMaxPostRow() + "");
    reply.put("ebl", ebl);
    this.user.getConnection().write(reply);
  }
}
