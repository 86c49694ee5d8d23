/*
 * Reacts to refreshed configuration by pushing new connection strings into binders that are
 * already running. For each changed key matching one of three binder property patterns, it
 * extracts the binder name. It then looks up that binder's application context through a static
 * registry on the provisioner or client factory class. Finally it calls the refresh method with
 * the current environment value. Changed keys that match no pattern are ignored.
 */
package cn.com.pg.paas.stream.framework.event;

import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;

import com.microsoft.azure.servicebus.stream.binder.factory.PgServiceBusQueueClientFactory;
import com.microsoft.azure.servicebus.stream.binder.factory.PgServiceBusTopicClientFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.EnvironmentAware;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentChangeEventListener implements EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(EnvironmentChangeEventListener.class);
    /**
     * Each pattern limits the binder name to word characters and hyphens, so a name containing a
     * dot never matches. The three suffixes differ, so a key matches at most one pattern.
     */
    private static final Pattern EVENTHUB_PRODUCER_ENV_CHANGE_PATTERNS = Pattern.compile("spring\\.cloud\\.stream\\.binders\\.[\\w-]+\\.environment\\.producerConnectionStr");
    private static final Pattern EVENTHUB_CONSUMER_ENV_CHANGE_PATTERNS = Pattern.compile("spring\\.cloud\\.stream\\.binders\\.[\\w-]+\\.environment\\.consumerConnectionStr");
    private static final Pattern SERVICEBUS_ENV_CHANGE_PATTERNS = Pattern.compile("spring\\.cloud\\.stream\\.binders\\.[\\w-]+\\.environment\\.spring\\.cloud\\.azure\\.servicebus\\.connection-string");

    /**
     * EnvironmentChangeEvent carries only keys, so the new values are read from here at event
     * time.
     */
    private Environment environment;


    @EventListener
    public void onEnvironmentChangeEvent(EnvironmentChangeEvent event) {
        Set<String> keys = event.getKeys();
        Map<String, String> payLoadMap = new HashMap<>();
        for (String key : keys) {
            if (EVENTHUB_PRODUCER_ENV_CHANGE_PATTERNS.matcher(key).matches()) {
                // For spring.cloud.stream.binders.hub-a.environment.producerConnectionStr, the two
                // removals leave hub-a.
                String binderName = StringUtils.removeEnd(StringUtils.removeStart(key, "spring.cloud.stream.binders."), ".environment.producerConnectionStr");
                ApplicationContext binderApplicationContext = EventHubsStreamProvisioner.getBinderApplicationContexts(binderName);
                // A null context means no binder of that name has been created yet, so nothing is
                // refreshed, though the name is still recorded below.
                if (binderApplicationContext != null) {
                    EventHubsStreamProvisioner eventHubsStreamProvisioner = binderApplicationContext.getBean(EventHubsStreamProvisioner.class);
                    eventHubsStreamProvisioner.refreshProduceConnection(environment.getProperty(key));
                }
                // Producer and consumer keys for one binder share a map entry. When both change,
                // the key that comes later in the set's iteration order decides the stored value.
                payLoadMap.put(binderName, environment.getProperty(key));
            }
            if (EVENTHUB_CONSUMER_ENV_CHANGE_PATTERNS.matcher(key).matches()) {
                String binderName = StringUtils.removeEnd(StringUtils.removeStart(key, "spring.cloud.stream.binders."), ".environment.consumerConnectionStr");
                ApplicationContext binderApplicationContext = EventHubsStreamProvisioner.getBinderApplicationContexts(binderName);
                if (binderApplicationContext != null) {
                    EventHubsStreamProvisioner eventHubsStreamProvisioner = binderApplicationContext.getBean(EventHubsStreamProvisioner.class);
                    eventHubsStreamProvisioner.refreshConsumerConnection(environment.getProperty(key));
                }
                payLoadMap.put(binderName, environment.getProperty(key));
            }
            if (SERVICEBUS_ENV_CHANGE_PATTERNS.matcher(key).matches()) {
                String binderName = StringUtils.removeEnd(StringUtils.removeStart(key, "spring.cloud.stream.binders."), ".environment.spring.cloud.azure.servicebus.connection-string");

                // A Service Bus binder may hold a queue factory, a topic factory or both. Each
                // registry is checked separately, and every factory found receives the same
                // connection string.
                ApplicationContext queueApplicationContext = PgServiceBusQueueClientFactory.getBinderApplicationContexts(binderName);
                if (queueApplicationContext != null) {
                    PgServiceBusQueueClientFactory pgServiceBusQueueClientFactory = queueApplicationContext.getBean(PgServiceBusQueueClientFactory.class);
                    pgServiceBusQueueClientFactory.refreshConnectionString(environment.getProperty(key));
                }

                ApplicationContext topicApplicationContext = PgServiceBusTopicClientFactory.getBinderApplicationContexts(binderName);
                if (topicApplicationContext != null) {
                    PgServiceBusTopicClientFactory pgServiceBusTopicClientFactory = topicApplicationContext.getBean(PgServiceBusTopicClientFactory.class);
                    pgServiceBusTopicClientFactory.refreshConnectionString(environment.getProperty(key));
                }

                payLoadMap.put(binderName, environment.getProperty(key));
            }
        }
        // Only binder names are logged; the values are connection strings
        log.info("payLoadMap:{}", payLoadMap.keySet());
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
