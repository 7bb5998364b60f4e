/*
 * Hands each accepted socket to a ConnectionHandler in one of three ways: on the caller's thread,
 * on a new thread per socket, or through five worker threads that take sockets from a shared
 * queue. The server passed to create is kept in a static field that every variant uses when it
 * builds a handler. So create must run before any dispatch, and a later create changes the server
 * for every existing manager. The server calls dispatch once per accepted socket and shutdown once
 * when it stops.
 */
package jp.co.welrirel.exapps.cloudshelf.httpserver;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

abstract class ConnectionManager {
    public static final String NAME = "ConnectionManager";
    private static final boolean DEBUG = LocalHttpServer.VERBOSE;

    private static LocalHttpServer server;

    /**
     * Any mode other than MODE_SYNC or MODE_THREAD falls through default into the pool case; for
     * example, mode 7 yields a ThreadPoolConnectionManager.
     */
    static ConnectionManager create(LocalHttpServer server, int mode) {
        ConnectionManager.server = server;
        switch (mode) {
        default:
        case LocalHttpServer.MODE_POOL:
            return new ThreadPoolConnectionManager();
        case LocalHttpServer.MODE_SYNC:
            return new SyncConnectionManager();
        case LocalHttpServer.MODE_THREAD:
            return new ThreadConnectionManager();
        }
    }

    public abstract void dispatch(Socket socket);

    public abstract void shutdown();

    static class SyncConnectionManager extends ConnectionManager {
        private Socket socket = null;

        private SyncConnectionManager() {}

        @Override
        public void dispatch(Socket socket) {
            // dispatch blocks until the handler returns, so at most one socket is in use. It is
            // kept so that shutdown, called from another thread, can close the connection still
            // being handled.
            this.socket = socket;
            new ConnectionHandler(server, socket).run();
        }

        @Override
        public void shutdown() {
            if (socket != null && !socket.isClosed()) {
                try {
                    socket.close();
                } catch(IOException e) {
                    // ignore
                }
                socket = null;
            }
        }
    }

    static class ThreadConnectionManager extends ConnectionManager {
        private ThreadConnectionManager() {}

        @Override
        public void dispatch(final Socket socket) {
            // Threads are neither tracked nor joined, so shutdown has nothing to stop, and
            // handlers already running continue until they return.
            Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        new ConnectionHandler(server, socket).run();
                    }
                });
            thread.start();
        }

        @Override
        public void shutdown() {}
    }

    static class ThreadPoolConnectionManager extends ConnectionManager {
        static final int POOL_SIZE = 5;

        /**
         * The queue is guarded by its own monitor. dispatch appends to it, workers remove from the
         * front, and a null entry tells a worker to leave its loop.
         */
        volatile List<Socket> sockets = new ArrayList<Socket>();

        /**
         * Workers start in the constructor, so all five are already waiting on the queue before
         * the first dispatch.
         */
        private ThreadPoolConnectionManager() {
            for (int n = 0; n < POOL_SIZE; n++) {
                startWorker();
            }
        }

        private Thread startWorker() {
            final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                Socket socket;
                                synchronized (sockets) {
                                    // The wait is in a loop because after notifyAll another worker
                                    // may already have taken the socket, and because wait can
                                    // return spuriously.
                                    while (sockets.size() == 0) {
                                        sockets.wait();
                                    }
                                    socket = sockets.remove(0);
                                }
                                // a null entry tells the worker to finish
                                if (socket == null) break;
                                // The socket is handled outside the lock, so other workers can
                                // take queued sockets while this one is busy.
                                handleSocket(socket);
                            } catch (Exception e) {
                                // Catching here keeps the worker alive after a failed connection,
                                // so the pool does not shrink.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            thread.start();
            return thread;
        }

        private void handleSocket(Socket socket) {
            new ConnectionHandler(server, socket).run();
        }

        @Override
        public void dispatch(Socket socket) {
            synchronized (sockets) {
                sockets.add(socket);
                // All waiting workers wake; one removes the socket and the rest find the queue
                // empty and wait again.
                sockets.notifyAll();
            }
        }

        @Override
        public void shutdown() {
            synchronized (sockets) {
                // Only sockets still waiting in the queue are closed; sockets already taken by
                // workers are left to their handlers.
                for (Socket s : sockets) {
                    try {
                        if (s != null && !s.isClosed()) s.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
                sockets.clear();
                // There is one null per worker and each worker exits after taking one. Five nulls
                // therefore end all five workers, including busy ones once they return to the
                // queue.
                for (int i = 0; i < POOL_SIZE; i++) {
                    sockets.add(null);
                }
                sockets.notifyAll();
            }
        }
    }

}
