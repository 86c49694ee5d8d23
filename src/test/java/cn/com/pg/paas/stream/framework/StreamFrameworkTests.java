/*
 * Integration tests that start TestApplication with auto-configuration and the test channel
 * binder, as an application would. They drive the library through StreamTemplate, the binder's
 * InputDestination and OutputDestination, and published EnvironmentChangeEvents. All tests share
 * one context, and test.shipped-event is set to order-shipped, so the placeholder handler
 * resolves. Each test relies on the event-to-channel settings in the application's properties.
 */
package cn.com.pg.paas.stream.framework;

import cn.com.pg.paas.stream.eventhub.binder.provisioning.EventHubsStreamProvisioner;
import cn.com.pg.paas.stream.framework.annotation.EventHandler;
import cn.com.pg.paas.stream.framework.config.EventHandlerAnnotationBeanPostProcessor;
import cn.com.pg.paas.stream.framework.event.EnvironmentChangeEventListener;
import cn.com.pg.paas.stream.framework.interceptor.SendMessageAspect;

import com.microsoft.azure.servicebus.stream.binder.factory.PgServiceBusQueueClientFactory;
import com.microsoft.azure.servicebus.stream.binder.factory.PgServiceBusTopicClientFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.binder.test.InputDestination;
import org.springframework.cloud.stream.binder.test.OutputDestination;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Import;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertySource;
import org.springframework.messaging.Message;
import org.springframework.messaging.support.MessageBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Loads the library as an application does: auto-configuration from spring.factories, the test binder.
 */
@SpringBootTest(classes = StreamFrameworkTests.TestApplication.class, properties = "test.shipped-event=order-shipped")
class StreamFrameworkTests {

    @Autowired
    private ConfigurableApplicationContext context;

    @Autowired
    private StreamTemplate streamTemplate;

    @Autowired
    private InputDestination inputDestination;

    @Autowired
    private OutputDestination outputDestination;

    @Autowired
    private TestApplication application;

    @Test
    void autoConfigurationGivesTheLibraryBeans() {
        // SendMessageAspect advises the template's send, so the injected bean is expected to be an
        // AOP proxy rather than the plain class.
        assertThat(AopUtils.isAopProxy(streamTemplate)).isTrue();
        assertThat(context.getBean(SendMessageAspect.class)).isNotNull();
        // The library's post processor is registered under the bean name Spring Cloud Stream uses
        // for its StreamListener processor, so it takes that processor's place.
        assertThat(context.getBean("streamListenerAnnotationBeanPostProcessor"))
                .isInstanceOf(EventHandlerAnnotationBeanPostProcessor.class);
        assertThat(context.getBean(EnvironmentChangeEventListener.class)).isNotNull();
        // A comma-joined channel list must not end up as a single channel bean; each listed
        // channel is bound on its own.
        assertThat(context.containsBean("orders,audit")).isFalse();
    }

    @Test
    void sendReachesEachChannelWithHeaders() {
        // One send fans out to every channel listed for the event, here orders and audit. Each
        // copy carries the app, eventTypeId and channelName headers, and channelName names the
        // copy's own channel.
        assertThat(streamTemplate.send("order-created", "created")).isTrue();
        for (String channel : new String[]{"orders", "audit"}) {
            // receive waits up to 1000 ms and returns null on timeout, so a missing copy fails at
            // getPayload.
            Message<byte[]> received = outputDestination.receive(1000, channel);
            assertThat(new String(received.getPayload())).isEqualTo("created");
            assertThat(received.getHeaders()).containsEntry("app", "test-app")
                    .containsEntry("eventTypeId", "order-created").containsEntry("channelName", channel);
        }

        // A prebuilt Message keeps its own headers, such as traceId, alongside the added ones.
        streamTemplate.send("order-created", MessageBuilder.withPayload("own").setHeader("traceId", "t-1").build());
        assertThat(outputDestination.receive(1000, "orders").getHeaders()).containsEntry("traceId", "t-1");
        // Only the orders copy was read, so clear drops the unread audit copy. Otherwise later
        // tests on the shared binder could see it.
        outputDestination.clear();
    }

    @Test
    void interceptorsCancelOrRejectSend() {
        // order-paused is configured with status 0: the send is cancelled, returns false, and
        // nothing reaches orders within 200 ms.
        assertThat(streamTemplate.send("order-paused", "paused")).isFalse();
        assertThat(outputDestination.receive(200, "orders")).isNull();

        // An event type id with no channel throws instead of returning false.
        assertThatThrownBy(() -> streamTemplate.send("unknown", "x"))
                .hasMessage("Cannot find channel by eventTypeId:unknown");
    }

    @Test
    void eventHandlersGetOnlyTheirEventType() {
        for (String eventTypeId : new String[]{"order-created", "order-shipped", "order-other"}) {
            // All three messages go to the inbox destination bound to Sink input, and each handler
            // is filtered by the eventTypeId header, so order-other reaches no handler. The
            // assertions follow at once, so delivery must finish within send.
            inputDestination.send(MessageBuilder.withPayload(eventTypeId).setHeader("eventTypeId", eventTypeId).build(), "inbox");
        }
        assertThat(application.created).containsExactly("order-created");
        assertThat(application.shipped).containsExactly("order-shipped");
    }

    @Test
    void unsetEventTypeKeyStopsStartUp() {
        // A second application started without test.shipped-event leaves the placeholder
        // unresolved, and start-up is expected to fail with this message.
        assertThatThrownBy(() -> new SpringApplicationBuilder(TestApplication.class).run().close())
                .hasMessage("Cannot find eventTypeId by :${test.shipped-event}");
    }

    @Test
    void streamingDefaultsComeAfterApplicationProperties() {
        List<String> names = new ArrayList<>();
        for (PropertySource<?> propertySource : context.getEnvironment().getPropertySources()) {
            names.add(propertySource.getName());
        }
        // This picks the first property source whose name contains application.properties; get
        // fails the test if there is none.
        int application = names.indexOf(names.stream().filter(name -> name.contains("application.properties")).findFirst().get());
        // A later position means lower precedence, so the library's "streaming" defaults give way
        // to the application's own properties.
        assertThat(names.indexOf("streaming")).isGreaterThan(application);
    }

    @Test
    void connectionChangeReachesBinderContext() {
        // The binder contexts are built by hand. Each constructor records its context under the
        // binder name, so eventhub-1 and servicebus-1 can be found through
        // getBinderApplicationContexts.
        GenericApplicationContext eventHubs = new GenericApplicationContext();
        EventHubsStreamProvisioner provisioner = new EventHubsStreamProvisioner("eventhub-1", eventHubs);
        eventHubs.registerBean(EventHubsStreamProvisioner.class, () -> provisioner);
        // Refreshing before the event is published lets the beans be fetched from the context.
        eventHubs.refresh();
        GenericApplicationContext serviceBus = new GenericApplicationContext();
        PgServiceBusQueueClientFactory queueFactory = new PgServiceBusQueueClientFactory("servicebus-1", serviceBus);
        PgServiceBusTopicClientFactory topicFactory = new PgServiceBusTopicClientFactory("servicebus-1", serviceBus);
        serviceBus.registerBean(PgServiceBusQueueClientFactory.class, () -> queueFactory);
        serviceBus.registerBean(PgServiceBusTopicClientFactory.class, () -> topicFactory);
        serviceBus.refresh();

        String prefix = "spring.cloud.stream.binders.";
        Set<String> keys = Set.of(prefix + "eventhub-1.environment.producerConnectionStr",
                prefix + "eventhub-1.environment.consumerConnectionStr",
                prefix + "servicebus-1.environment.spring.cloud.azure.servicebus.connection-string",
                prefix + "unknown.environment.producerConnectionStr");
        ConfigurableEnvironment environment = context.getEnvironment();
        // Segment 4 of a key is the binder name:
        // "spring.cloud.stream.binders.eventhub-1.environment.producerConnectionStr" gets the
        // value "eventhub-1-new".
        TestPropertyValues.of(keys.stream().map(key -> key + "=" + key.split("\\.")[4] + "-new")).applyTo(environment);
        // The event names the changed keys. The assertions expect both Event Hubs keys to refresh
        // the provisioner, and the Service Bus connection-string key to refresh both the queue and
        // topic factories.
        context.publishEvent(new EnvironmentChangeEvent(context, keys));

        assertThat(provisioner.getProducerConnectionString()).isEqualTo("eventhub-1-new");
        assertThat(provisioner.getConsumerConnectionString()).isEqualTo("eventhub-1-new");
        assertThat(queueFactory.getConnectionString()).isEqualTo("servicebus-1-new");
        assertThat(topicFactory.getConnectionString()).isEqualTo("servicebus-1-new");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableBinding(Sink.class)
    @Import(TestChannelBinderConfiguration.class)
    static class TestApplication {
        /**
         * These lists record the payloads each handler receives, for the tests to read directly.
         */
        final List<String> created = new ArrayList<>();

        final List<String> shipped = new ArrayList<>();

        @EventHandler(channel = Sink.INPUT, eventTypeId = "order-created")
        public void onCreated(String payload) {
            created.add(payload);
        }

        @EventHandler(channel = Sink.INPUT, eventTypeId = "${test.shipped-event}")
        public void onShipped(String payload) {
            shipped.add(payload);
        }
    }
}
