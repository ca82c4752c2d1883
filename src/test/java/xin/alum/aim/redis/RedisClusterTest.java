/*
 * Runs the shared jobs over Redis publish/subscribe and checks routing. JSON from another service
 * must reach its group. The AIM_ALL_SESSIONS recipient must reach sessions in any group. A kick
 * must close only the uid it names.
 */
package xin.alum.aim.redis;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static xin.alum.aim.example.ExampleApplication.login;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.annotation.DirtiesContext;

import xin.alum.aim.cluster.ClusterJobsTest;
import xin.alum.aim.constant.Constants;
import xin.alum.aim.example.ExampleApplication;
import xin.alum.aim.model.Aim;

@SpringBootTest(classes = ExampleApplication.class, properties = "aim.cluster.mode=redis")
@DirtiesContext
class RedisClusterTest extends ClusterJobsTest {
    @Autowired
    StringRedisTemplate redis;

    @Test
    void jsonFromAnotherServiceReachesTheGroup() throws InterruptedException {
        login(context, "alice", "room1", alice);
        // convertAndSend publishes the string unchanged on the channel, as another service would.
        redis.convertAndSend(Constants.PUSH_MESSAGE_INNER_QUEUE, "{\"recipient\":\"room1\",\"priority\":1,\"body\":\"hi\"}");
        assertEquals(packet("room1"), alice.poll(10, SECONDS));
    }

    @Test
    void broadcastReachesEverySessionAndAGroupPacketItsGroupAlone() throws InterruptedException {
        BlockingQueue<Object> bob = new LinkedBlockingQueue<>();
        login(context, "alice", "room1", alice);
        login(context, "bob", "room2", bob);
        // alice's room1 packet is taken first so it is out of her inbox. bob is in room2, so his
        // first item must be the broadcast and not the room1 packet.
        pusher.push("room1", packet("room1"));
        assertEquals(packet("room1"), alice.poll(10, SECONDS));
        pusher.push("AIM_ALL_SESSIONS", packet("AIM_ALL_SESSIONS"));
        assertEquals(packet("AIM_ALL_SESSIONS"), bob.poll(10, SECONDS));
        // The broadcast is expected after bob's, and room1's packet was already polled, so this
        // checks that alice received the broadcast too.
        assertEquals(packet("AIM_ALL_SESSIONS"), alice.poll(10, SECONDS));
    }

    @Test
    void kickOfAnotherUidLeavesAliceConnected() {
        EmbeddedChannel channel = login(context, "alice", "room1", alice);
        // dave shares room1 with alice, so the kick has to pick its target by uid, not by group.
        EmbeddedChannel dave = login(context, "dave", "room1", new LinkedBlockingQueue<>());
        pusher.kick(Aim.Session.newBuilder().setUid("dave").build());
        await().atMost(10, SECONDS).until(() -> !dave.isOpen());
        // This check runs only after dave's channel has closed, which gives the kick time to have
        // reached alice if it had matched her.
        assertTrue(channel.isOpen());
    }
}
