/*
 * Runs the shared jobs over RabbitMQ and adds three checks. A second node in the same JVM must
 * receive pushes and kicks. JSON published straight to the exchange must reach a group. A body
 * that is not JSON must be dropped without blocking later packets or being requeued.
 * DirtiesContext discards the Spring context after the class, so its listeners do not carry over
 * into other test classes.
 */
package xin.alum.aim.rabbitmq;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static xin.alum.aim.example.ExampleApplication.login;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;

import xin.alum.aim.cluster.ClusterJobsTest;
import xin.alum.aim.constant.Constants;
import xin.alum.aim.example.ExampleApplication;
import xin.alum.aim.model.Aim;

@SpringBootTest(classes = ExampleApplication.class, properties = "aim.cluster.mode=rabbit")
@DirtiesContext
class RabbitClusterTest extends ClusterJobsTest {
    @Autowired
    RabbitTemplate rabbit;
    @Autowired
    AmqpAdmin admin;
    @Autowired
    SimpleMessageListenerContainer container;
    @Autowired
    Queue reply;

    /**
     * Sends raw UTF-8 bytes with empty properties, the way a service that knows only the exchange
     * and routing key would.
     */
    void publish(String routingKey, String body) {
        rabbit.send(RabbitMQConfig.EXCHANGE, routingKey, new Message(body.getBytes(StandardCharsets.UTF_8), new MessageProperties()));
    }

    @Test
    void pushAndKickReachAnotherNode() throws InterruptedException {
        BlockingQueue<Object> bob = new LinkedBlockingQueue<>();
        // A second ExampleApplication context has its own listeners. Try-with-resources closes it,
        // which removes its consumers before the next test.
        try (ConfigurableApplicationContext node2 = new SpringApplicationBuilder(ExampleApplication.class)
                .run("--aim.cluster.mode=rabbit")) {
            login(context, "alice", "room1", alice);
            EmbeddedChannel channel = login(node2, "bob", "room1", bob);
            // One push from the first node must reach both alice here and bob on node2.
            pusher.push("room1", packet("room1"));
            assertEquals(packet("room1"), alice.poll(10, SECONDS));
            assertEquals(packet("room1"), bob.poll(10, SECONDS));
            // bob is logged in only on node2, so his channel closing shows that the kick crossed
            // nodes.
            pusher.kick(Aim.Session.newBuilder().setUid("bob").build());
            await().atMost(10, SECONDS).until(() -> !channel.isOpen());
        }
    }

    @Test
    void jsonFromAnotherServiceReachesTheGroup() throws InterruptedException {
        login(context, "alice", "room1", alice);
        // The field names follow the packet's JSON form, so the listener decodes this into the
        // same packet that packet("room1") builds.
        publish(Constants.PUSH_MESSAGE_INNER_QUEUE, "{\"recipient\":\"room1\",\"priority\":1,\"body\":\"hi\"}");
        assertEquals(packet("room1"), alice.poll(10, SECONDS));
    }

    @Test
    void aBodyThatIsNotJsonIsDroppedAndTheNextPacketDelivered() throws InterruptedException {
        login(context, "alice", "room1", alice);
        // The bad body goes first. The later packet still arriving shows that the listener got
        // past it.
        publish(Constants.EVENT_MESSAGE_INNER_QUEUE, "not json");
        pusher.push("room1", packet("room1"));
        assertEquals(packet("room1"), alice.poll(10, SECONDS));
        // A requeued message would go back to the queue once its consumers stop.
        container.stop();
        try {
            // With the consumers stopped, an empty reply queue means the bad message was discarded
            // and not put back.
            assertEquals(0, admin.getQueueInfo(reply.getName()).getMessageCount());
        } finally {
            container.start();
        }
    }
}
