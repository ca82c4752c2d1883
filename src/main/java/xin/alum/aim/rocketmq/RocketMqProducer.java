/*
 * Wraps the client Producer to publish bodies on the configured topic under a caller-chosen tag.
 * sendAsync returns at once and logs the outcome later on a shared cached thread pool. send blocks
 * until the result is known, catches every Throwable and logs it, so neither method reports a
 * failure to its caller.
 */
package xin.alum.aim.rocketmq;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.extern.slf4j.Slf4j;

import org.apache.rocketmq.client.apis.ClientServiceProvider;
import org.apache.rocketmq.client.apis.message.Message;
import org.apache.rocketmq.client.apis.producer.Producer;
import org.apache.rocketmq.client.apis.producer.SendReceipt;

@Slf4j
public class RocketMqProducer {

    private final RocketMQConfig config;
    private final Producer producer;
    private final ClientServiceProvider provider;
    // 所有异步发送共用一个回调线程池
    private final ExecutorService sendCallbackExecutor = Executors.newCachedThreadPool();

    public RocketMqProducer(RocketMQConfig config, ClientServiceProvider provider, Producer producer) {
        this.config = config;
        this.producer = producer;
        this.provider = provider;
    }

    public void sendAsync(String tag, String message) {
        // Encodes the text as UTF-8 before sending it.
        sendAsync(tag, message.getBytes(StandardCharsets.UTF_8));
    }

    public void sendAsync(String tag, byte[] body) {
        // The topic is read from config on every call, so it matches the one declared when the
        // producer was built.
        Message message = provider.newMessageBuilder()
                .setTopic(config.topic)
                .setTag(tag)
                .setBody(body)
                .build();

        // Returns without waiting for the broker.
        CompletableFuture<SendReceipt> future = producer.sendAsync(message);

        // Runs the callback on sendCallbackExecutor rather than on a client thread.
        future.whenCompleteAsync((sendReceipt, throwable) -> {
            // On failure the throwable is set and sendReceipt is null, so the receipt is read only
            // in the other branch.
            if (null != throwable) {
                log.error("Failed to send message", throwable);
            } else {
                if (log.isDebugEnabled()) {
                    log.info("Send message successfully, messageId={}", sendReceipt.getMessageId());
                }
            }
        }, sendCallbackExecutor);
    }

    public void send(String tag, byte[] body) {
        Message message = provider.newMessageBuilder()
                .setTopic(config.topic)
                .setTag(tag)
                .setBody(body)
                .build();

        try {
            // Blocks until the send completes or throws.
            producer.send(message);
        } catch (Throwable e) {
            log.error("Failed to send message", e);
        }
    }
}
