/*
 * Binds configuration under the pg.stream prefix into a map from eventTypeId to EventProperties.
 * The map starts empty, so a lookup before any binding returns null instead of failing on a null
 * map.
 */
package cn.com.pg.paas.stream.framework.properties;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 事件配置，按 eventTypeId 保存对应的 {@link EventProperties}。<br/>
 */
@Configuration
@ConfigurationProperties(prefix = "pg.stream")
public class StreamEventProperties {
    /**
     * Keyed by eventTypeId; the validating interceptor reads this map through getEvent on every
     * send.
     */
    private Map<String, EventProperties> event = new HashMap<>();

    public Map<String, EventProperties> getEvent() {
        return event;
    }

    public void setEvent(Map<String, EventProperties> event) {
        this.event = event;
    }

    @Override
    public String toString() {
        return "StreamEventProperties{" +
                "event=" + event +
                '}';
    }
}
