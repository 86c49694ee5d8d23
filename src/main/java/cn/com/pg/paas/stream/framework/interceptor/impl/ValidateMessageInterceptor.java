/*
 * Gates message sending on per-event configuration. preHandle looks up the EventProperties for the
 * eventTypeId in the map held by StreamEventProperties, rejects unknown ids by throwing, and
 * vetoes the send when the status is 0. postHandle and afterCompletion only log: at debug level on
 * success, and at error level with the exception message on failure.
 */
package cn.com.pg.paas.stream.framework.interceptor.impl;

import cn.com.pg.paas.stream.framework.interceptor.MessageInterceptor;
import cn.com.pg.paas.stream.framework.properties.EventProperties;
import cn.com.pg.paas.stream.framework.properties.StreamEventProperties;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 利用自定义拦截器 {@link MessageInterceptor} 实现对消息发送的控制。
 * 如果{@link EventProperties#getStatus()}得到的是 0，那么拦截并取消此次消息发送事件。 <br/>
 */
public class ValidateMessageInterceptor implements MessageInterceptor {
    private static final Logger log = LoggerFactory.getLogger(ValidateMessageInterceptor.class);

    private final StreamEventProperties streamEventProperties;

    public ValidateMessageInterceptor(StreamEventProperties streamEventProperties) {
        this.streamEventProperties = streamEventProperties;
    }

    @Override
    public boolean preHandle(String eventTypeId, Object message) {
        Map<String, EventProperties> eventPropertiesMap = streamEventProperties.getEvent();
        EventProperties eventProperties = eventPropertiesMap.get(eventTypeId);
        if (eventProperties == null) {
            // An eventTypeId with no configured entry is treated as an error, not a veto. The
            // exception leaves preHandle, whereas returning false would only cancel the send.
            throw new RuntimeException("Cannot find channel by eventTypeId:" + eventTypeId);
        }

        // Example: status 0 returns false and the chain cancels the send; status 1 falls through
        // to true.
        if (eventProperties.getStatus().equals(0)) {
            log.warn("preHandler- eventTypeId:{},getStatus:{} cancel sending", eventTypeId, eventProperties.getStatus());
            return false;
        }
        return true;
    }

    @Override
    public void postHandle(boolean sendResult, String eventTypeId, Object message) {
        log.debug("postHandle- sendResult:{},eventTypeId:{}", sendResult, eventTypeId);
    }

    @Override
    public void afterCompletion(String eventTypeId, Object message, Exception ex) {
        if (ex == null) {
            log.debug("afterCompletion- eventTypeId:{}", eventTypeId);
        } else {
            log.error("afterCompletion- eventTypeId:{},ex:{}", eventTypeId, ex.getMessage());
        }
    }
}
