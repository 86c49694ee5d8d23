/*
 * Publishes an application object or message to one or more bound destinations, chosen by event
 * type id. The public send looks up the event's configured channel name and splits it on commas.
 * It passes each name to the overload that stamps the producer and event type headers. That
 * overload calls the last one, which adds the channel header, resolves the destination and sends.
 * Sends run in channel order and stop at the first channel that reports failure.
 */
package cn.com.pg.paas.stream.framework;

import cn.com.pg.paas.stream.framework.properties.EventProperties;
import cn.com.pg.paas.stream.framework.properties.StreamEventProperties;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class StreamTemplate {
    private static final Logger log = LoggerFactory.getLogger(StreamTemplate.class);

    /**
     * Header keys stamped on every outgoing message; the condition built by
     * EventHandlerAnnotationBeanPostProcessor matches on eventTypeId.
     */
    private static final String PRODUCER_APP = "app";
    private static final String EVENT_TYPE_ID = "eventTypeId";

    /**
     * Becomes the app header. It is set after construction, and until then it is null, which
     * MessageBuilder treats as removing the header.
     */
    private String producerName;

    private final BinderAwareChannelResolver binderAwareChannelResolver;

    private final StreamEventProperties streamEventProperties;

    public StreamTemplate(BinderAwareChannelResolver binderAwareChannelResolver,
                          StreamEventProperties streamEventProperties) {
        this.binderAwareChannelResolver = binderAwareChannelResolver;
        this.streamEventProperties = streamEventProperties;
    }

    /**
     * Send message.
     *
     * @param eventTypeId Event type id
     * @param message     Message
     * @return the boolean
     */
    public boolean send(String eventTypeId, Object message) {
        Map<String, EventProperties> eventMap = streamEventProperties.getEvent();
        EventProperties eventProperties = eventMap.get(eventTypeId);
        String[] channels = resolverChannel(eventProperties, eventTypeId);
        // Starts true, so an empty channel list reports success. A false from one channel stops
        // the loop, and channels already sent to stay sent.
        boolean sendResult = true;
        for (String channel : channels) {
            sendResult = send(channel, eventTypeId, message);
            if (!sendResult) {
                break;
            }
        }
        return sendResult;
    }

    private String[] resolverChannel(EventProperties eventProperties, String eventTypeId) {
        String channelName = eventProperties.getChannelName();
        // A name such as "orders,audit" yields two channels; StringUtils.split drops empty tokens,
        // so "orders,,audit" gives the same two.
        if (StringUtils.contains(channelName, ",")) {
            return StringUtils.split(channelName, ",");
        } else {
            return new String[]{channelName};
        }
    }

    private boolean send(String channelName, String eventTypeId, Object message) {
        Message<?> convertMessage;
        // An incoming Message keeps its payload and headers except app and eventTypeId, which are
        // overwritten; any other object becomes the payload of a new message.
        if (message instanceof Message) {
            convertMessage = MessageBuilder.fromMessage((Message<?>) message)
                    .setHeader(PRODUCER_APP, producerName)
                    .setHeader(EVENT_TYPE_ID, eventTypeId)
                    .build();
        } else {
            convertMessage = MessageBuilder.withPayload(message)
                    .setHeader(PRODUCER_APP, producerName)
                    .setHeader(EVENT_TYPE_ID, eventTypeId)
                    .build();
        }
        return send(channelName, convertMessage);
    }

    private boolean send(String channelName, Message<?> message) {
        Assert.hasText(channelName, "'channelName' must have text; it must not be null, empty, or blank");
        // Copies the message with a channelName header, so in a fan-out each channel receives its
        // own copy labelled with its own name.
        message = MessageBuilder.fromMessage(message).setHeader("channelName", channelName).build();
        try {
            MessageChannel messageChannel = binderAwareChannelResolver.resolveDestination(channelName);
            return messageChannel.send(message);
        } catch (Exception e) {
            log.error("Send exception:{}", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets producer name.
     *
     * @param producerName the producer name
     */
    public void setProducerName(String producerName) {
        this.producerName = producerName;
    }

}
