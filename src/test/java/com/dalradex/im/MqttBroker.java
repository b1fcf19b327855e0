package com.dalradex.im;

import io.moquette.broker.Server;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptSubscribeMessage;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The MQTT broker of the push tests: a Moquette broker on a free port of this machine, started
 * once per JVM outside Robolectric's sandbox (in the system class loader), with the setting
 * fork.mqtt, which the app and the stand-in read, pointed at it.
 */
public class MqttBroker {

    private static final AtomicInteger subscriptions = new AtomicInteger();

    /** Starts the broker, unless it runs. Call it from a test. */
    public static void running() throws Exception {
        outside().getMethod("start").invoke(null);
    }

    /** How many subscriptions the broker has taken. Call it from a test. */
    public static int subscriptions() throws Exception {
        return (Integer) outside().getMethod("count").invoke(null);
    }

    private static Class<?> outside() throws ClassNotFoundException {
        return Class.forName(MqttBroker.class.getName(), true, ClassLoader.getSystemClassLoader());
    }

    public static synchronized void start() throws Exception {
        if (System.getProperty("fork.mqtt") != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(port));
        config.setProperty("websocket_port", "disabled");
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        new Server().startServer(new io.moquette.broker.config.MemoryConfig(config),
                Collections.singletonList(new AbstractInterceptHandler() {
                    @Override
                    public String getID() {
                        return "subscriptions";
                    }

                    @Override
                    public void onSessionLoopError(Throwable error) {
                    }

                    @Override
                    public void onSubscribe(InterceptSubscribeMessage message) {
                        subscriptions.incrementAndGet();
                    }
                }));
        System.setProperty("fork.mqtt", "tcp://127.0.0.1:" + port);
    }

    public static int count() {
        return subscriptions.get();
    }
}
