/*
 * Non-instantiable holder whose one static method hands back Apache HttpClient's shared plain,
 * unencrypted socket factory.
 */
package sockets;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;

/**
 * The socket factory of the sync client's plain-http scheme.
 */
public final class SocketFactoryProvider {

    private SocketFactoryProvider() {
    }

    public static SocketFactory getSocketFactory() {
        return PlainSocketFactory.getSocketFactory();
    }
}
