/*
 * Receives Session messages from RocketMQ topic xin_alum_aim_bind, filtered to tag1 for consumer
 * group Con_Group_One, and hands each one to Sessions.kick.
 */
package xin.alum.aim.rocketmq;

import org.apache.rocketmq.spring.annotation.RocketMQMessageListener;
import org.apache.rocketmq.spring.core.RocketMQListener;
import org.springframework.beans.factory.annotation.Autowired;

import xin.alum.aim.groups.Session;
import xin.alum.aim.groups.Sessions;

/**
 * 监听删除消息
 */
@RocketMQMessageListener(topic = "xin_alum_aim_bind",selectorExpression = "tag1",consumerGroup = "Con_Group_One")
public class RocketKickListener implements RocketMQListener<Session> {
    /**
     * Spring fills this through setSessions, which must happen before any message reaches
     * onMessage.
     */
    Sessions sessions;
    @Override
    public void onMessage(Session s) {
        sessions.kick(s);
    }

    @Autowired
    public void setSessions(Sessions sessions) {
        this.sessions = sessions;
    }
}
