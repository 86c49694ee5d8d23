/*
 * Stand-in for the Event Hubs binder's EventHubsStreamProvisioner, which no registry serves.
 * It keeps each binder's application context under the binder's name and the connection strings handed to it.
 */
package cn.com.pg.paas.stream.eventhub.binder.provisioning;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class EventHubsStreamProvisioner {
    private static final Logger log = LoggerFactory.getLogger(EventHubsStreamProvisioner.class);

    private static final Map<String, ApplicationContext> BINDER_APPLICATION_CONTEXTS = new ConcurrentHashMap<>();

    private final String binderName;

    private String producerConnectionString;

    private String consumerConnectionString;

    public EventHubsStreamProvisioner(String binderName, ApplicationContext binderApplicationContext) {
        this.binderName = binderName;
        BINDER_APPLICATION_CONTEXTS.put(binderName, binderApplicationContext);
    }

    /**
     * The application context of the binder, or null.
     */
    public static ApplicationContext getBinderApplicationContexts(String binderName) {
        return BINDER_APPLICATION_CONTEXTS.get(binderName);
    }

    public void refreshProduceConnection(String connectionString) {
        log.info("Refresh producer connection of binder:{}", binderName);
        this.producerConnectionString = connectionString;
    }

    public void refreshConsumerConnection(String connectionString) {
        log.info("Refresh consumer connection of binder:{}", binderName);
        this.consumerConnectionString = connectionString;
    }

    public String getProducerConnectionString() {
        return producerConnectionString;
    }

    public String getConsumerConnectionString() {
        return consumerConnectionString;
    }
}
