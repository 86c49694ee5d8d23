/*
 * Wires the publishing side of the stream framework: a primary StreamTemplate stamped with the
 * application name, a send aspect whose interceptor chain validates messages, a replacement
 * listener post-processor and an environment change listener. At startup it also resolves every
 * configured event channel, so destinations exist before the first send.
 */
package cn.com.pg.paas.stream.framework.config;

import cn.com.pg.paas.stream.framework.StreamTemplate;
import cn.com.pg.paas.stream.framework.event.EnvironmentChangeEventListener;
import cn.com.pg.paas.stream.framework.interceptor.MessageInterceptor;
import cn.com.pg.paas.stream.framework.interceptor.MessageInterceptorExecutionChain;
import cn.com.pg.paas.stream.framework.interceptor.SendMessageAspect;
import cn.com.pg.paas.stream.framework.interceptor.impl.ValidateMessageInterceptor;
import cn.com.pg.paas.stream.framework.properties.EventProperties;
import cn.com.pg.paas.stream.framework.properties.StreamEventProperties;

import java.util.ArrayList;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.stream.binding.BinderAwareChannelResolver;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.annotation.Primary;

/**
 * The type Stream framework auto configuration.
 */
@Configuration
@EnableConfigurationProperties({StreamEventProperties.class})
@EnableAspectJAutoProxy
public class StreamFrameworkAutoConfiguration {
    private final StreamEventProperties streamEventProperties;

    private final BinderAwareChannelResolver binderAwareChannelResolver;

    // Must be defined; it becomes the app header on every message sent through the template.
    @Value("${spring.application.name}")
    String applicationName;

    public StreamFrameworkAutoConfiguration(StreamEventProperties streamEventProperties,
                                            BinderAwareChannelResolver binderAwareChannelResolver) {
        this.streamEventProperties = streamEventProperties;
        this.binderAwareChannelResolver = binderAwareChannelResolver;
    }

    /**
     * Stream template stream template.
     *
     * @return the stream template
     */
    @Bean
    @Primary
    public StreamTemplate streamTemplate() {
        StreamTemplate streamTemplate = new StreamTemplate(binderAwareChannelResolver, streamEventProperties);
        // The producer name is set by setter, not the constructor, so a StreamTemplate built any
        // other way sends with no app header.
        streamTemplate.setProducerName(applicationName);
        return streamTemplate;
    }

    // Not a bean: each call builds a fresh chain holding only the validation interceptor, which
    // reads the same event properties as the template.
    private MessageInterceptorExecutionChain messageInterceptorExecutionChain() {
        ArrayList<MessageInterceptor> list = new ArrayList<>();
        list.add(new ValidateMessageInterceptor(streamEventProperties));
        return new MessageInterceptorExecutionChain(list);
    }

    /**
     * Event handler annotation bean post processor event handler annotation bean post processor.
     *
     * @return the event handler annotation bean post processor
     */
    @Bean(name = "streamListenerAnnotationBeanPostProcessor")
    @Primary
    public static EventHandlerAnnotationBeanPostProcessor eventHandlerAnnotationBeanPostProcessor() {
        return new EventHandlerAnnotationBeanPostProcessor();
    }

    /**
     * Send message aspect.
     *
     * @return the send message aspect
     */
    @Bean
    public SendMessageAspect sendMessageAspect() {
        SendMessageAspect sendMessageAspect = new SendMessageAspect();
        sendMessageAspect.setMessageInterceptorExecutionChain(messageInterceptorExecutionChain());
        return sendMessageAspect;
    }

    @Bean
    public EnvironmentChangeEventListener environmentChangeEventListener() {
        return new EnvironmentChangeEventListener();
    }

    /**
     * Resolves the destination of each configured event channel.
     */
    @PostConstruct
    private void initDestination() {
        Map<String, EventProperties> eventPropertiesMap = streamEventProperties.getEvent();
        for (Map.Entry<String, EventProperties> entry : eventPropertiesMap.entrySet()) {
            EventProperties eventProperties = entry.getValue();
            // Uses the same comma split as StreamTemplate, so "orders,audit" resolves two
            // destinations here, and later sends go to both. Resolving now surfaces binding errors
            // at startup instead of at the first send.
            for (String channelName : StringUtils.split(eventProperties.getChannelName(), ",")) {
                binderAwareChannelResolver.resolveDestination(channelName);
            }
        }
    }


}
