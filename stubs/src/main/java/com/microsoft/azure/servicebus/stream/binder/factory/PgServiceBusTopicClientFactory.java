/*
 * Stand-in for the Service Bus binder's PgServiceBusTopicClientFactory, which no registry serves.
 * It keeps each binder's application context under the binder's name and the connection string handed to it.
 */
package com.microsoft.azure.servicebus.stream.binder.factory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class PgServiceBusTopicClientFactory {
    private static final Logger log = LoggerFactory.getLogger(PgServiceBusTopicClientFactory.class);

    private static final Map<String, ApplicationContext> BINDER_APPLICATION_CONTEXTS = new ConcurrentHashMap<>();

    private final String binderName;

    private String connectionString;

    public PgServiceBusTopicClientFactory(String binderName, ApplicationContext binderApplicationContext) {
        this.binderName = binderName;
        BINDER_APPLICATION_CONTEXTS.put(binderName, binderApplicationContext);
    }

    /**
     * The application context of the binder, or null.
     */
    public static ApplicationContext getBinderApplicationContexts(String binderName) {
        return BINDER_APPLICATION_CONTEXTS.get(binderName);
    }

    public void refreshConnectionString(String connectionString) {
        log.info("Refresh topic connection of binder:{}", binderName);
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }
}
