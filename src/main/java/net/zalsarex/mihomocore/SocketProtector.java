/*
 * Callback that takes a socket descriptor as a long and reports success as a boolean.
 */
package net.zalsarex.mihomocore;

public interface SocketProtector {
   boolean protect(long fd);
}
