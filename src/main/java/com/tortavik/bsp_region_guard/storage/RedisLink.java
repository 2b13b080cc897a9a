package com.tortavik.bsp_region_guard.storage;

import com.tortavik.bsp_region_guard.BSPRegionGuard;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The Redis PubSub side channel, next to MySQL.
 *
 * MySQL stays the storage layer; Redis only carries messages. Everything here fails open:
 * while Redis is down, messages are dropped and counted, and the link keeps reconnecting.
 */
public final class RedisLink {
    /** Put in front of the configured channel name. */
    public static final String CHANNEL_PREFIX = "bsp_rg:";

    /** Connection settings for the link. */
    public record Settings(String host, int port, String username, String password, String channel) {
        public String fullChannel() {
            return CHANNEL_PREFIX + channel;
        }

        public String describe() {
            return "redis " + host + ":" + port + ", channel " + fullChannel();
        }
    }

    private static final int CONNECT_TIMEOUT_MS = 3000;
    /** Reads wake up every 15 s; a quiet subscriber gets a PING then, and a PING that gets
     *  no answer proves the connection is dead (half-open TCP) and triggers a reconnect. */
    private static final int READ_TIMEOUT_MS = 15_000;
    private static final int MAX_QUEUE = 10_000;
    private static final long FIRST_RETRY_MS = 500;
    private static final long MAX_RETRY_MS = 30_000;
    /** How long a publish connection may stay quiet before it gets a PING. */
    private static final long KEEPALIVE_MS = 30_000;
    /** How long close() waits for the publisher thread to finish before interrupting it. */
    private static final long CLOSE_WAIT_MS = 2_000;

    private final Settings settings;
    private final Consumer<String> onMessage;
    private final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>(MAX_QUEUE);
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread publisher;
    private final Thread subscriber;

    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();

    private volatile boolean publishing;
    private volatile boolean subscribed;
    private volatile boolean everSubscribed;
    private volatile Socket subscriberSocket;
    private volatile String lastError = "";

    public RedisLink(Settings settings, Consumer<String> onMessage) {
        this.settings = settings;
        this.onMessage = onMessage;
        this.publisher = new Thread(this::publishLoop, "bsp-region-guard-redis-pub");
        this.subscriber = new Thread(this::subscribeLoop, "bsp-region-guard-redis-sub");
        publisher.setDaemon(true);
        subscriber.setDaemon(true);
        publisher.start();
        subscriber.start();
    }

    /** Queues a message for the side channel. Dropped when closed, not connected, or the queue is full. */
    public void publish(String message) {
        if (!running.get() || !publishing || !outbox.offer(message)) {
            dropped.incrementAndGet();
        }
    }

    public boolean subscribed() {
        return subscribed;
    }

    public boolean publishing() {
        return publishing;
    }

    /** One line about the link. */
    public String status() {
        String state = subscribed && publishing ? "connected"
                : subscribed ? "receiving only" : publishing ? "sending only" : "down";
        return settings.describe() + ": " + state + "; sent " + sent.get()
                + ", received " + received.get() + ", not sent " + dropped.get()
                + (lastError.isEmpty() ? "" : " (last error: " + lastError + ")");
    }

    public void close() {
        running.set(false);
        try {
            publisher.join(CLOSE_WAIT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        publisher.interrupt();
        Socket s = subscriberSocket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        subscriber.interrupt();
    }

    /** Opens a connection and logs in; caller closes the returned socket. */
    private Socket connect() throws IOException {
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(settings.host(), settings.port()), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            if (!settings.password().isEmpty()) {
                OutputStream out = socket.getOutputStream();
                if (settings.username().isEmpty()) {
                    Resp.command(out, "AUTH", settings.password());
                } else {
                    Resp.command(out, "AUTH", settings.username(), settings.password());
                }
                if (Resp.read(socket.getInputStream()) instanceof Resp.Error e) {
                    throw new IOException("Redis refused the login: " + e.message());
                }
            }
            return socket;
        } catch (IOException | RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    /** Records a broken link; logs only when it reads differently from the last failure. */
    private void failed(String what, Exception e) {
        String message = what + ": " + e.getMessage();
        if (!message.equals(lastError)) {
            BSPRegionGuard.LOGGER.warn("Redis {} ({}); retrying, MySQL carries messages meanwhile",
                    message, settings.describe());
        }
        lastError = message;
    }

    /** Sleeps before a reconnect; false means we're shutting down. */
    private boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return running.get();
        } catch (InterruptedException e) {
            return false;
        }
    }

    // ---- Publishing ----

    private void publishLoop() {
        long retry = FIRST_RETRY_MS;
        while (running.get()) {
            try (Socket socket = connect()) {
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                publishing = true;
                retry = FIRST_RETRY_MS;
                long lastUse = System.currentTimeMillis();
                while (true) {
                    String message = outbox.poll(1, TimeUnit.SECONDS);
                    if (message == null) {
                        if (!running.get()) {
                            return;
                        }
                        // Idle keep-alive: finds out about a dead connection before a real
                        // message gets lost on it.
                        if (System.currentTimeMillis() - lastUse >= KEEPALIVE_MS) {
                            Resp.command(out, "PING");
                            check(Resp.read(in));
                            lastUse = System.currentTimeMillis();
                        }
                        continue;
                    }
                    Resp.command(out, "PUBLISH", settings.fullChannel(), message);
                    check(Resp.read(in));
                    sent.incrementAndGet();
                    lastUse = System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException | RuntimeException e) {
                failed("sending", e);
            } finally {
                publishing = false;
            }
            // MySQL carries the data while Redis is down; drop what piled up meanwhile
            // instead of blasting it out the instant the link returns.
            dropped.addAndGet(outbox.size());
            outbox.clear();
            if (!pause(retry)) {
                return;
            }
            retry = Math.min(retry * 2, MAX_RETRY_MS);
        }
    }

    // ---- Subscribing ----

    private void subscribeLoop() {
        long retry = FIRST_RETRY_MS;
        while (running.get()) {
            try (Socket socket = connect()) {
                subscriberSocket = socket;
                InputStream in = new BufferedInputStream(socket.getInputStream());
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                Resp.command(out, "SUBSCRIBE", settings.fullChannel());
                // After the channel name comes the current subscription count; only then is
                // the subscription active.
                check(Resp.read(in));
                subscribed = true;
                retry = FIRST_RETRY_MS;
                if (!lastError.isEmpty() || !everSubscribed) {
                    BSPRegionGuard.LOGGER.info("Redis {} ({})", everSubscribed ? "connected again" : "connected", settings.describe());
                    lastError = "";
                    everSubscribed = true;
                }
                boolean pinged = false;
                while (running.get()) {
                    int first;
                    try {
                        first = Resp.next(in);
                    } catch (SocketTimeoutException idle) {
                        if (pinged) {
                            throw new IOException("no answer to a ping");
                        }
                        Resp.command(out, "PING");
                        pinged = true;
                        continue;
                    }
                    pinged = false;
                    Object frame = Resp.readAfter(in, first);
                    // While subscribed, only pub/sub frames arrive, normally
                    // ["message", channel, payload].
                    if (frame instanceof List<?> list
                            && list.size() == 3 && "message".equals(list.get(0))
                            && list.get(2) instanceof String message) {
                        received.incrementAndGet();
                        try {
                            onMessage.accept(message);
                        } catch (RuntimeException e) {
                            BSPRegionGuard.LOGGER.warn("Redis message could not be handled: {}", e.toString());
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                if (running.get()) {
                    failed("receiving", e);
                }
            } finally {
                subscribed = false;
                subscriberSocket = null;
            }
            if (!pause(retry)) {
                return;
            }
            retry = Math.min(retry * 2, MAX_RETRY_MS);
        }
    }

    // ---- Shared ----

    /** Turns a server error frame (reply to AUTH/PUBLISH/...) into a reconnect. */
    private static void check(Object reply) throws IOException {
        if (reply instanceof Resp.Error e) {
            throw new IOException(e.message());
        }
    }
}
