/*
 * Queues cluster packets by priority and hands them, one at a time, to a transport-specific
 * channel method that subclasses implement. push stores the packet and then drains the whole
 * queue, sending each item on the event channel name. kick sends a session on the bind channel
 * directly, without queueing.
 */
package xin.alum.aim.cluster;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.Comparator;
import java.util.concurrent.PriorityBlockingQueue;

import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.ClusterFactory;
import xin.alum.aim.model.Aim;

public abstract class ClusterPusher implements ClusterFactory {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());

    // 优先级高的先出队
    private final Comparator<Aim.Packet> comparator = (o1, o2) -> Integer.compare(o2.getPriority(), o1.getPriority());
    /**
     * Highest priority leaves first, so packets with priorities 1, 5 and 3 leave as 5, 3, 1. The
     * 1024 is only the initial capacity, and the queue grows past it.
     */
    protected PriorityBlockingQueue<Aim.Packet> queue = new PriorityBlockingQueue<>(1024, comparator);

    protected abstract <T> void channel(String channel, T data);

    protected void pushQueue() {
        if (queue.size() > 1024)
            logger.warn("集群消息出现积压:{}/{}", queue.size(), 1024);

        // poll can still return null if another thread empties the queue after the check, hence
        // the break.
        while (queue.iterator().hasNext()) {
            Aim.Packet m = queue.poll();
            if (m == null) {
                break;
            }
            channel(Constants.EVENT_MESSAGE_INNER_QUEUE, m);
        }
    }

    public void kick(Aim.Session session) {
        channel(Constants.BIND_MESSAGE_INNER_QUEUE, session);
    }

    @Override
    public void push(String recipient, Aim.Packet p) {
        queue.put(p);
        pushQueue();
    }

}
