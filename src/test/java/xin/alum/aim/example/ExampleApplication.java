package xin.alum.aim.example;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

import xin.alum.aim.cluster.ClusterPusher;
import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;

/**
 * Example node: alice logs in to room1, a packet for room1 goes through the cluster, then alice is
 * kicked through the cluster. Run it with --aim.cluster.mode=redis, rabbit or rocket.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args);
        ClusterPusher pusher = context.getBean(ClusterPusher.class);
        BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
        EmbeddedChannel alice = login(context, "alice", "room1", inbox);

        pusher.push("room1", Aim.Packet.newBuilder().setRecipient("room1").setPriority(1).setBody("hello alice").build());
        System.out.println("alice received: " + inbox.poll(60, TimeUnit.SECONDS));

        pusher.kick(Aim.Session.newBuilder().setUid("alice").build());
        for (int i = 0; i < 600 && alice.isOpen(); i++) {
            Thread.sleep(100);
        }
        System.out.println("alice's channel open: " + alice.isOpen());
        System.exit(SpringApplication.exit(context));
    }

    /**
     * Adds a session for uid on a Netty EmbeddedChannel to this node's Sessions and to the group.
     * Whatever is written to the channel lands in inbox.
     */
    public static EmbeddedChannel login(ConfigurableApplicationContext context, String uid, String group,
                                        BlockingQueue<Object> inbox) {
        EmbeddedChannel channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                inbox.add(msg);
                promise.setSuccess();
            }
        });
        Session session = new Session(uid, channel);
        context.getBean(Sessions.class).add(session);
        context.getBean(SessionGroups.class).get(group).add(session);
        return channel;
    }
}
