package org.red5.server.api;

/**
 * Stand-in for the RTMP media server's scope (the host program is not part of this project, and no
 * registry serves this old API): where an application runs and its connections and shared objects
 * live. The applications only pass it on.
 */
public interface IScope {
}
