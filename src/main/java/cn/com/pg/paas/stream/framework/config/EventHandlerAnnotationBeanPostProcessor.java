/*
 * Rewrites the condition of each stream listener annotation into a header match on eventTypeId
 * before Spring Cloud Stream registers the handler. A condition written as a ${...} placeholder is
 * resolved against the environment held in a static field. setEnvironment fills that field, so it
 * must run before any annotation is processed.
 */
package cn.com.pg.paas.stream.framework.config;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.annotation.StreamListener;
import org.springframework.cloud.stream.binding.StreamListenerAnnotationBeanPostProcessor;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EventHandlerAnnotationBeanPostProcessor extends StreamListenerAnnotationBeanPostProcessor implements EnvironmentAware {
    private static final Logger log = LoggerFactory.getLogger(EventHandlerAnnotationBeanPostProcessor.class);

    private static Environment sEnvironment;


    @Override
    protected StreamListener postProcessAnnotation(StreamListener originalAnnotation, Method annotatedMethod) {
        // Override StreamListener.target/condition
        Map<String, Object> attributes = new HashMap<>(AnnotationUtils.getAnnotationAttributes(originalAnnotation));

        // Rewrites only when both target and condition are non-blank. Any condition that is not a
        // placeholder is quoted as a literal event type id.
        if (StringUtils.isNoneBlank(originalAnnotation.target(), originalAnnotation.condition())) {
            String condition = originalAnnotation.condition();
            if (StringUtils.startsWith(condition, "${") && StringUtils.endsWith(condition, "}")) {
                // For "${order.created.id}", the regex removal drops the leading "${" and
                // removeEnd drops the trailing "}", leaving order.created.id. A missing or blank
                // property value throws.
                String propertyName = StringUtils.removeEnd(StringUtils.removeFirst(condition, "\\$\\{"), "}");
                String propertyVal = sEnvironment.getProperty(propertyName);
                if (StringUtils.isAnyBlank(propertyName, propertyVal)) {
                    throw new RuntimeException("Cannot find eventTypeId by :" + condition);
                }
                log.debug("Receive message by eventTypeId:{}=> {}", condition, propertyVal);
                // If the property resolves to ORDER_CREATED, the new condition is
                // headers['eventTypeId']=='ORDER_CREATED'.
                attributes.put("condition", "headers['eventTypeId']=='" + propertyVal + "'");
            } else {
                attributes.put("condition", "headers['eventTypeId']=='" + condition + "'");
            }
            return AnnotationUtils.synthesizeAnnotation(attributes, StreamListener.class, annotatedMethod);
        } else {
            return originalAnnotation;
        }

    }

    @Override
    public void setEnvironment(Environment environment) {
        sEnvironment = environment;
    }
}
