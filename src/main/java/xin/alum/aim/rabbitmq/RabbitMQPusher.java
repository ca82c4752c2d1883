package xin.alum.aim.rabbitmq;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

import xin.alum.aim.cluster.ClusterPusher;
import xin.alum.aim.util.JSONUtils;

/**
 * RabbitMQ transport. Each item is serialised to JSON bytes and sent to the cluster exchange with
 * the channel name as routing key.
 */
class RabbitMQPusher extends ClusterPusher {

    private final RabbitTemplate rabbitTemplate;

    RabbitMQPusher(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    @Override
    protected <T> void channel(String channel, T data) {
        // 创建消息属性
        MessageProperties messageProperties = new MessageProperties();
        messageProperties.getHeaders().put("desc", "信息描述..");
        // Records the runtime class name of the payload. A null data value would throw here.
        messageProperties.getHeaders().put("type", "消息类型：" + data.getClass().getName());
        // 创建消息
        Message message = new Message(JSONUtils.toJSONByte(data), messageProperties);
        // The listener side decodes this body as JSON. The cluster exchange routes it to this
        // channel's queue on every node.
        rabbitTemplate.convertAndSend(RabbitMQConfig.EXCHANGE, channel, message);
    }
}
