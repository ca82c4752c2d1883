/*
 * Empty class with no members or annotations, so it receives no messages.
 */
package xin.alum.aim.rocketmq;

public class RocketPushListener {
}
