/*
 * Sets up a RabbitMQ cluster transport when aim.cluster.mode is rabbit. It declares one direct
 * exchange, three per-node queues bound to it by the three channel names, a listener container
 * consuming all three, and the pusher that publishes through the template. Since every node binds
 * its own queue for each key, a single publish reaches every node, the sender included.
 * @RequiredArgsConstructor injects only the connection factory, the one final field not
 * initialised in place.
 */
package xin.alum.aim.rabbitmq;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import xin.alum.aim.constant.Constants;
import xin.alum.aim.groups.SessionGroups;
import xin.alum.aim.groups.Sessions;

@Configuration
@ConditionalOnProperty(prefix = "aim.cluster", name = "mode", havingValue = "rabbit")
@AutoConfigureBefore(RabbitAutoConfiguration.class)
@RequiredArgsConstructor
class RabbitMQConfig {
    protected final InternalLogger logger = InternalLoggerFactory.getInstance(getClass());
    // 集群交换机：按路由键（即 Constants 里的通道名）投递到每个节点自己的队列
    static final String EXCHANGE = "xin.alum.aim.cluster";
    // 本节点标识，拼在队列名后，每个节点各有一组队列
    private final String node = UUID.randomUUID().toString();

    private final ConnectionFactory connectionFactory;

    @Bean
    public DirectExchange exchange() {
        // The flags are durable and auto-delete, so the broker removes the exchange once its last
        // binding is gone.
        return new DirectExchange(EXCHANGE, true, true); // 开启持久化
    }

    @Bean
    public Queue reply() {
        // Each node has its own queue, named by the constant and the node. It is exclusive to this
        // node's connection, so it goes away with the node.
        return new Queue(Constants.EVENT_MESSAGE_INNER_QUEUE + "." + node, false, true, false);
    }

    @Bean
    public Queue message() {
        return new Queue(Constants.PUSH_MESSAGE_INNER_QUEUE + "." + node, false, true, false);
    }

    @Bean
    public Queue kick() {
        return new Queue(Constants.BIND_MESSAGE_INNER_QUEUE + "." + node, false, true, false);
    }

    @Bean
    public Binding bindReply() {
        // Bound with the constant as key, so a message published with that routing key reaches
        // this queue on every node.
        return BindingBuilder.bind(reply()).to(exchange()).with(Constants.EVENT_MESSAGE_INNER_QUEUE);
    }

    @Bean
    public Binding bindMessage() {
        return BindingBuilder.bind(message()).to(exchange()).with(Constants.PUSH_MESSAGE_INNER_QUEUE);
    }

    @Bean
    public Binding bindKick() {
        return BindingBuilder.bind(kick()).to(exchange()).with(Constants.BIND_MESSAGE_INNER_QUEUE);
    }

    @Bean
    public RabbitMessageListener rabbitMessageListener(SessionGroups groups, Sessions sessions) {
        return new RabbitMessageListener(groups, sessions);
    }

    @Bean
    public RabbitTemplate rabbitTemplate() {
        RabbitTemplate rabbitTemplate = new RabbitTemplate(connectionFactory);
        // Publisher confirm: logs the correlation data when the broker negatively acknowledges a
        // publish.
        rabbitTemplate.setConfirmCallback((correlationData, ack, cause) -> {
            if (!ack) {
                logger.error("交换机数据丢失：{}", correlationData);
            }
        });
        // Logs messages the broker returned as unroutable; mandatory makes the broker return them.
        rabbitTemplate.setMandatory(true);
        rabbitTemplate.setReturnsCallback(returned -> logger.error("队列监听数据丢失：{}", returned.getMessage()));
        return rabbitTemplate;
    }

    @Bean
    public SimpleMessageListenerContainer messageListenerContainer(RabbitMessageListener rabbitMessageListener) {
        final int MAX_CONCURRENT_CONSUMERS = 50;
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(connectionFactory);
        container.setQueues(reply(), kick(), message());
        // Starts with 10 consumers and may scale up to 50 under load.
        container.setConcurrentConsumers(10);
        container.setMaxConcurrentConsumers(MAX_CONCURRENT_CONSUMERS);
        // An exception from the listener rejects the message without requeueing, so a message that
        // cannot be handled is not redelivered again and again.
        container.setDefaultRequeueRejected(false);
        // AUTO acknowledges each message once onMessage returns normally.
        container.setAcknowledgeMode(AcknowledgeMode.AUTO);
        container.setExposeListenerChannel(true);
        // The tag is the queue name, an underscore and a fresh UUID, so every consumer tag is
        // distinct.
        container.setConsumerTagStrategy(queue -> queue.concat("_").concat(UUID.randomUUID().toString()));
        container.setMessageListener(rabbitMessageListener);
        return container;
    }

    @Bean
    public RabbitMQPusher rabbitMQPusher(RabbitTemplate rabbitTemplate){
        return new RabbitMQPusher(rabbitTemplate);
    }
}
