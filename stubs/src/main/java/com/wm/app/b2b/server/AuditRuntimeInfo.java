// Stand-in for the Integration Server's audit data of an invocation, not the real class: see the README.
package com.wm.app.b2b.server;

/**
 * Carries nothing here: the stand-in keeps no audit.
 */
public class AuditRuntimeInfo {
}
