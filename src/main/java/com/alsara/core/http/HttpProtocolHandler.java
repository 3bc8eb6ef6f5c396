package com.alsara.core.http;

import org.apache.asyncweb.common.HttpRequest;

import unnamed.ActionHandler;
import unnamed.BaseAction;
import unnamed.ClientConnection;
import unnamed.HttpFileServiceHandler;

/**
 * Routes the requests for files: a path registered to a file handler, and every path that
 * nothing is registered under, which goes to "fileservice".
 */
public final class HttpProtocolHandler extends BaseAction {
	@Override
	public final boolean handle(ClientConnection connection, Object message) {
		ActionHandler handler = getHandler().lookup(new RequestPath(((HttpRequest) message).getRequestUri().getPath()).getPath());
		if (handler == null) {
			handler = getHandler().lookup("fileservice");
		}
		if (!(handler instanceof HttpFileServiceHandler)) {
			return false;
		}
		handler.handle(connection, message);
		return true;
	}
}
