package kd.bos.workflow.engine.msg.ctx;

/**
 * The context the message centre hands to a channel handler with each to-do or message.
 */
public class MessageContext {
}
