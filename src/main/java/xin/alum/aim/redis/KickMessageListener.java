/*
 * Handles the Redis bind channel: each body is a protobuf-encoded session, which is parsed and
 * kicked from this node's sessions.
 */
package xin.alum.aim.redis;

import lombok.SneakyThrows;

import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;

import xin.alum.aim.groups.Sessions;
import xin.alum.aim.model.Aim;

class KickMessageListener implements MessageListener {
    private final Sessions sessions;

    KickMessageListener(Sessions sessions) {
        this.sessions = sessions;
    }

    @Override
    @SneakyThrows
    public void onMessage(Message redisMessage, byte[] pattern) {
        // A parse failure escapes unchecked through @SneakyThrows.
        Aim.Session s = Aim.Session.parseFrom(redisMessage.getBody());
        if (null != s) {
            sessions.kick(s);
        }
    }
}
