/*
 * Tests ClusterPusher's ordering without a broker by overriding channel so it records each
 * packet's priority instead of sending it.
 */
package xin.alum.aim.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import xin.alum.aim.model.Aim;

class ClusterPusherTest {

    @Test
    void queuedPacketsGoOutHighestPriorityFirst() {
        List<Integer> sent = new ArrayList<>();
        ClusterPusher pusher = new ClusterPusher() {
            @Override
            protected <T> void channel(String channel, T data) {
                sent.add(((Aim.Packet) data).getPriority());
            }
        };
        // Two packets wait in the queue with priorities 1 and 3. After pushing priority 2, the
        // test expects all three to go out as 3, 2, 1.
        pusher.queue.put(Aim.Packet.newBuilder().setPriority(1).build());
        pusher.queue.put(Aim.Packet.newBuilder().setPriority(3).build());
        pusher.push("room1", Aim.Packet.newBuilder().setPriority(2).build());
        assertEquals(List.of(3, 2, 1), sent);
    }
}
