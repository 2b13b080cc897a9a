/*
 * Runs a loopback TCP server that answers Redis-style RESP requests, so a client can be tested
 * against real sockets. The constructor binds the port and starts an accept thread, and each
 * accepted connection gets a Client served on its own daemon thread, which reads commands with
 * Resp.read. SUBSCRIBE adds the client to the shared channels map, and PUBLISH, running on the
 * publisher's thread, writes to every client listed for that channel. stop() closes the listener
 * and all sockets and clears both maps; restart() binds the same port again.
 */
package com.tortavik.bsp_region_guard.gametest;

import com.tortavik.bsp_region_guard.storage.Resp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small, real TCP listener speaking enough RESP2 to stand in for a Redis in
 * the game test: AUTH, PING, SUBSCRIBE, PUBLISH. {@link #stop()}/{@link #restart()}
 * kill and bring back the actual sockets, so reconnection is a real test too.
 */
public final class FakeRedis implements AutoCloseable {

    /**
     * An empty password makes every new client start authenticated.
     */
    private final String password;
    private final int port;
    /**
     * Null means the server is down. The accept loop compares against this field by identity, so
     * an accept thread exits once its own socket is no longer the current listener.
     */
    private volatile ServerSocket listener;
    private final Set<Client> clients = ConcurrentHashMap.newKeySet();
    /**
     * Maps channel name to its subscribers. When all of a channel's clients leave, the channel
     * keeps an empty set, which subscribers() counts as 0.
     */
    private final Map<String, Set<Client>> channels = new ConcurrentHashMap<>();

    private FakeRedis(String password, int port) throws IOException {
        this.password = password;
        this.port = port;
        listen();
    }

    /** Picks a free port itself. */
    public static FakeRedis start(String password) throws IOException {
        int port;
        // Binding to port 0 lets the OS choose a free port. The probe is closed before the real
        // bind on that port in listen().
        try (ServerSocket probe = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        return new FakeRedis(password, port);
    }

    public int port() {
        return port;
    }

    /** Clients currently subscribed to {@code channel}. */
    public int subscribers(String channel) {
        Set<Client> set = channels.get(channel);
        return set == null ? 0 : set.size();
    }

    /** Down: closes the listener and every client. New connections are refused. */
    public void stop() {
        ServerSocket l = listener;
        // Clearing the field before closing makes the accept loop's identity check fail, so its
        // thread stops instead of accepting again.
        listener = null;
        if (l != null) {
            try {
                l.close();
            } catch (IOException ignored) {}
        }
        // Closing each socket makes that client's blocking read throw, so its serve loop ends and
        // its finally block runs.
        for (Client c : clients) {
            c.close();
        }
        clients.clear();
        channels.clear();
    }

    /** Back up, on the same port. */
    public void restart() throws IOException {
        // Does nothing if the server is already listening.
        if (listener == null) {
            listen();
        }
    }

    @Override
    public void close() {
        stop();
    }

    private void listen() throws IOException {
        ServerSocket l = new ServerSocket();
        // Lets the socket bind again to a port that was just closed, both after the probe and
        // after stop().
        l.setReuseAddress(true);
        l.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        listener = l;
        Thread t = new Thread(() -> {
            while (listener == l) {
                try {
                    Socket s = l.accept();
                    Client c = new Client(s);
                    clients.add(c);
                    Thread ct = new Thread(c::serve, "fake-redis-client");
                    ct.setDaemon(true);
                    ct.start();
                } catch (IOException e) {
                    // accept() throws once the listener is closed, which ends this thread.
                    return;
                }
            }
        }, "fake-redis-accept");
        t.setDaemon(true);
        t.start();
    }

    private final class Client {
        private final Socket socket;
        private final OutputStream out;
        private boolean authed;
        private boolean subscribed;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
            this.authed = password.isEmpty();
        }

        void serve() {
            try (Socket s = socket) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                while (true) {
                    Object command = Resp.read(in);
                    // A reply that is not an array, or an empty array, gets an error, and the
                    // connection stays open.
                    if (!(command instanceof List<?> args) || args.isEmpty()) {
                        reply("-ERR protocol\r\n");
                        continue;
                    }
                    String cmd = String.valueOf(args.get(0)).toUpperCase(Locale.ROOT);
                    if (cmd.equals("AUTH")) {
                        // The last argument is compared, so both AUTH password and AUTH user
                        // password work. A failed AUTH also clears an earlier success.
                        authed = String.valueOf(args.get(args.size() - 1)).equals(password);
                        reply(authed ? "+OK\r\n"
                                : "-WRONGPASS invalid username-password pair or user is disabled.\r\n");
                        continue;
                    }
                    if (!authed) {
                        reply("-NOAUTH Authentication required.\r\n");
                        continue;
                    }
                    if (cmd.equals("PING")) {
                        // While subscribed, PING is answered as a pong array.
                        if (subscribed) {
                            // Sent as a two-element array, "pong" followed by an empty string.
                            array("pong", "");
                        } else {
                            reply("+PONG\r\n");
                        }
                    } else if (cmd.equals("SUBSCRIBE") && args.size() == 2) {
                        String ch = String.valueOf(args.get(1));
                        channels.computeIfAbsent(ch, k -> ConcurrentHashMap.newKeySet()).add(this);
                        subscribed = true;
                        // Holds the same lock as reply() and array(), so a message pushed by
                        // another client's thread cannot land in the middle of this confirmation.
                        // The subscription count is always reported as 1.
                        synchronized (this) {
                            out.write("*3\r\n".getBytes(StandardCharsets.US_ASCII));
                            Resp.bulk(out, "subscribe");
                            Resp.bulk(out, ch);
                            out.write(":1\r\n".getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                        }
                    } else if (cmd.equals("PUBLISH") && args.size() == 3) {
                        String ch = String.valueOf(args.get(1));
                        String message = String.valueOf(args.get(2));
                        int n = 0;
                        // Only successful writes are counted. For example, with two subscribers
                        // and one broken socket, the publisher gets ":1".
                        for (Client c : channels.getOrDefault(ch, Set.of())) {
                            if (c.message(ch, message)) {
                                n++;
                            }
                        }
                        reply(":" + n + "\r\n");
                    } else {
                        reply("-ERR unknown command '" + cmd + "'\r\n");
                    }
                }
            } catch (IOException ignored) {
                // Connection gone; the client just disconnects.
            } finally {
                // Runs on any exit, so a dropped client stops counting as a subscriber.
                clients.remove(this);
                channels.values().forEach(set -> set.remove(this));
            }
        }

        /**
         * Synchronized because publishers on other threads write to this stream through message().
         */
        private synchronized void reply(String raw) throws IOException {
            out.write(raw.getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        private synchronized void array(String... parts) throws IOException {
            // The whole frame is built in memory first, then written out and flushed in one step.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            buf.write(("*" + parts.length + "\r\n").getBytes(StandardCharsets.US_ASCII));
            for (String p : parts) {
                Resp.bulk(buf, p);
            }
            out.write(buf.toByteArray());
            out.flush();
        }

        /** A pushed message. False when this client is gone (a broken pipe). */
        boolean message(String channel, String message) {
            try {
                array("message", channel, message);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {}
        }
    }
}
