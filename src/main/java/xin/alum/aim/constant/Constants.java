package xin.alum.aim.constant;

/**
 * Each name serves as a RabbitMQ routing key (and the start of each node's queue name) and also as
 * a Redis pub/sub channel name.
 */
public interface Constants {
    /**
     * 推送消息队列
     */
    String PUSH_MESSAGE_INNER_QUEUE = "xin.alum.aim.push";

    /**
     * 绑定消息队列
     */
    String BIND_MESSAGE_INNER_QUEUE = "xin.alum.aim.bind";

    /**
     * 事件消息队列
     */
    String EVENT_MESSAGE_INNER_QUEUE = "xin.alum.aim.events";
}
