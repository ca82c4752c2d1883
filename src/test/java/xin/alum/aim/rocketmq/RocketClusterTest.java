/*
 * Runs the shared jobs over RocketMQ and adds six checks. It checks the AIM_ALL_SESSIONS
 * broadcast, and a group named like TAG_KILL plus an empty recipient. It checks that twenty async
 * sends do not each create a callback thread, and that the producer's blocking send works with
 * serialized bytes. It also checks that a kick published as raw JSON by a separate producer closes
 * the channel. The waits are long because of the first RocketMQ delivery.
 */
package xin.alum.aim.rocketmq;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xin.alum.aim.example.ExampleApplication.login;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.netty.channel.embedded.EmbeddedChannel;

import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.serializer.Jackson2JsonRedisSerializer;
import org.springframework.test.annotation.DirtiesContext;

import xin.alum.aim.cluster.ClusterJobsTest;
import xin.alum.aim.example.ExampleApplication;

/**
 * Needs the broker that rocketmq/rocketmq.sh starts.
 */
@SpringBootTest(classes = ExampleApplication.class,
        properties = {"aim.cluster.mode=rocket", "rocketmq.name-server=127.0.0.1:9876"})
@DirtiesContext
class RocketClusterTest extends ClusterJobsTest {
    @Autowired
    RocketMqProducer producer;
    // Serializes a packet into the bytes that the blocking send takes.
    @Autowired
    Jackson2JsonRedisSerializer<Object> json;
    // Read from the test properties so the outside producer uses the same broker as the context.
    @Value("${rocketmq.name-server}")
    String nameServer;

    @Test
    void broadcastReachesEverySession() throws InterruptedException {
        BlockingQueue<Object> bob = new LinkedBlockingQueue<>();
        login(context, "bob", "room2", bob);
        pusher.push("AIM_ALL_SESSIONS", packet("AIM_ALL_SESSIONS"));
        assertEquals(packet("AIM_ALL_SESSIONS"), bob.poll(60, SECONDS));
    }

    @Test
    void aGroupNamedKillAndAnEmptyRecipientAreDelivered() throws InterruptedException {
        BlockingQueue<Object> bob = new LinkedBlockingQueue<>();
        // bob's group is named the same as TAG_KILL. The test expects a push to that name to
        // arrive as an ordinary packet.
        login(context, "bob", RocketMQConfig.TAG_KILL, bob);
        pusher.push(RocketMQConfig.TAG_KILL, packet(RocketMQConfig.TAG_KILL));
        assertEquals(packet(RocketMQConfig.TAG_KILL), bob.poll(60, SECONDS));
        // bob's group is TAG_KILL, yet the test expects him to receive the packet pushed to an
        // empty recipient.
        pusher.push("", packet(""));
        assertEquals(packet(""), bob.poll(60, SECONDS));
    }

    @Test
    void asyncSendsShareTheirCallbackThreads() throws InterruptedException {
        login(context, "alice", "room1", alice);
        // Counts executor pool threads before and after. Fewer than ten new threads across twenty
        // sends means the callbacks reuse threads.
        long before = callbackThreads();
        for (int i = 0; i < 20; i++) {
            pusher.push("room1", packet("room1"));
            // Waiting for each packet before the next push keeps the twenty sends one after
            // another.
            assertEquals(packet("room1"), alice.poll(60, SECONDS));
        }
        assertTrue(callbackThreads() - before < 10);
    }

    static long callbackThreads() {
        // Matches the default names from Executors' thread factory, such as pool-2-thread-1.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().matches("pool-\\d+-thread-\\d+")).count();
    }

    @Test
    void blockingSendReachesTheGroup() throws InterruptedException {
        login(context, "alice", "room1", alice);
        producer.send("room1", json.serialize(packet("room1")));
        assertEquals(packet("room1"), alice.poll(60, SECONDS));
    }

    @Test
    void kickFromAnotherServiceClosesTheChannel() throws Exception {
        EmbeddedChannel channel = login(context, "alice", "room1", alice);
        // A producer in its own group, started and shut down here, so the message comes from
        // outside this Spring context.
        DefaultMQProducer other = new DefaultMQProducer("another-service");
        other.setNamesrvAddr(nameServer);
        other.start();
        try {
            // The body carries only a uid field. The test expects that to be enough to close
            // alice's channel.
            other.send(new Message("xin_alum_aim_bind", "tag1", "{\"uid\":\"alice\"}".getBytes(StandardCharsets.UTF_8)));
        } finally {
            other.shutdown();
        }
        await().atMost(60, SECONDS).until(() -> !channel.isOpen());
    }
}
