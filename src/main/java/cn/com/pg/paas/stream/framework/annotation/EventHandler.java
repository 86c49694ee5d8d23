/*
 * Declares a method annotation that is a StreamListener under another name, so methods carrying it
 * are picked up as stream listeners.
 */
package cn.com.pg.paas.stream.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.core.annotation.AliasFor;
import org.springframework.messaging.handler.annotation.MessageMapping;

/**
 * value and channel both alias the listener target, so they name the same binding. eventTypeId
 * feeds the condition, which EventHandlerAnnotationBeanPostProcessor rewrites into a match on the
 * eventTypeId header.
 */
@Target({ElementType.METHOD, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@MessageMapping
@Documented
@StreamListener
public @interface EventHandler {

    /**
     * input binding name.
     */
    @AliasFor(annotation = StreamListener.class, attribute = "target")
    String value() default "";

    /**
     * input binding name.
     */
    @AliasFor(annotation = StreamListener.class, attribute = "target")
    String channel() default "";

    /**
     * The eventType ID.
     */
    @AliasFor(annotation = StreamListener.class, attribute = "condition")
    String eventTypeId() default "";

}
