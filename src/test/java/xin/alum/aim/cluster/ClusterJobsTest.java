/*
 * Holds the push and kick tests that each broker subclass inherits. The subclass picks the cluster
 * mode, and Spring injects the context and the ClusterPusher. login puts a session on an embedded
 * channel, and whatever that channel receives is collected in a queue. The tests then expect a
 * pushed packet to arrive in alice's queue and a cluster kick to close her channel.
 */
package xin.alum.aim.cluster;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static xin.alum.aim.example.ExampleApplication.login;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.model.Aim;

/**
 * The cluster push and kick jobs, run by each mode's test through the example's Spring context.
 * RocketMQ's first delivery can take 30 s, hence the long waits.
 */
public abstract class ClusterJobsTest {
    @Autowired
    protected ConfigurableApplicationContext context;
    @Autowired
    protected ClusterPusher pusher;

    /**
     * JUnit creates a new instance for each test method, so every test gets an empty inbox.
     */
    protected final BlockingQueue<Object> alice = new LinkedBlockingQueue<>();

    protected static Aim.Packet packet(String recipient) {
        // The packets compare by value, so a packet that went through the broker equals a freshly
        // built one.
        return Aim.Packet.newBuilder().setRecipient(recipient).setPriority(1).setBody("hi").build();
    }

    @Test
    void pushReachesTheGroup() throws InterruptedException {
        login(context, "alice", "room1", alice);
        pusher.push("room1", packet("room1"));
        assertEquals(packet("room1"), alice.poll(60, SECONDS));
    }

    @Test
    void kickClosesTheChannel() {
        EmbeddedChannel channel = login(context, "alice", "room1", alice);
        pusher.kick(Aim.Session.newBuilder().setUid("alice").build());
        // The close happens on a consumer thread, so the test polls the channel state instead of
        // checking it once.
        await().atMost(60, SECONDS).until(() -> !channel.isOpen());
    }
}
