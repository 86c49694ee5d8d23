/*
 * Sends each argument as an event and prints what happens. Each argument is split at its first "="
 * into an event type id and a payload, and the pair is sent through StreamTemplate. The result is
 * printed, or the message of a RuntimeException if the send fails. Two EventHandler methods on the
 * Sink input channel print every message they receive, with its app, eventTypeId and channelName
 * headers.
 */
package cn.com.pg.paas.stream.example;

import cn.com.pg.paas.stream.framework.StreamTemplate;
import cn.com.pg.paas.stream.framework.annotation.EventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.stream.annotation.EnableBinding;
import org.springframework.cloud.stream.binder.test.TestChannelBinderConfiguration;
import org.springframework.cloud.stream.messaging.Sink;
import org.springframework.context.annotation.Import;
import org.springframework.messaging.Message;

/**
 * Sends each {@code eventTypeId=payload} argument with {@link StreamTemplate} and prints what the handlers receive.
 */
@SpringBootApplication
@EnableBinding(Sink.class)
@Import(TestChannelBinderConfiguration.class)
public class ExampleApplication implements CommandLineRunner {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    @Autowired
    private StreamTemplate streamTemplate;

    public static void main(String[] args) {
        // Closing the context after run returns lets the program exit once every argument is sent,
        // instead of staying up on the binding.
        SpringApplication.run(ExampleApplication.class, args).close();
    }

    @Override
    public void run(String... args) {
        for (String arg : args) {
            // The limit of 2 keeps later "=" signs in the payload: "a=b=c" gives event "a" and
            // payload "b=c". An argument with no "=" gives a one-element array, so pair[1] throws
            // ArrayIndexOutOfBoundsException, which the catch below prints.
            String[] pair = arg.split("=", 2);
            try {
                System.out.println("send " + pair[0] + ": " + streamTemplate.send(pair[0], pair[1]));
            } catch (RuntimeException e) {
                // An unknown event type id is rejected with an exception, for example "Cannot find
                // channel by eventTypeId:unknown". It is reported here, and the loop goes on with
                // the next argument.
                System.out.println("send " + pair[0] + ": " + e.getMessage());
            }
        }
    }

    @EventHandler(channel = Sink.INPUT, eventTypeId = "order-created")
    public void onCreated(Message<String> message) {
        print("onCreated", message);
    }

    /**
     * The event type id is the resolved value of example.cancelled-event, so that property must be
     * set for start-up to succeed.
     */
    @EventHandler(channel = Sink.INPUT, eventTypeId = "${example.cancelled-event}")
    public void onCancelled(Message<String> message) {
        print("onCancelled", message);
    }

    private void print(String handler, Message<String> message) {
        // A missing header prints as "null", since Map.get returns null for absent keys.
        System.out.println("  " + handler + " got " + message.getPayload() + " app=" + message.getHeaders().get("app")
                + " eventTypeId=" + message.getHeaders().get("eventTypeId")
                + " channelName=" + message.getHeaders().get("channelName"));
    }
}
