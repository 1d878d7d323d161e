/*
 * A conversation of type channel that also keeps its topic, which stays null until setTopic is
 * first called.
 */
package org.dratatro.model;

/**
 * An IRC channel
 */
public class Channel extends Conversation {
    private String topic;

    public Channel(String name) {
        super(name);
    }

    @Override
    public int getType() {
        return TYPE_CHANNEL;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }
}
