package cn.com.pg.paas.stream.framework.interceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * This class use AOP implement <b>before send message interceptor</b>、<b>after send message interceptor</b>、
 * <b>after completion</b>, and format interceptors to a interceptor chain, that make chained invocations for interceptors.
 * <p> use pointcut： {@link cn.com.pg.paas.stream.framework.StreamTemplate#send(String, Object)}
 *
 * @see MessageInterceptor
 * @see MessageInterceptorExecutionChain
 */
@Aspect
@Component
public class SendMessageAspect {

    private static final Logger log = LoggerFactory.getLogger(SendMessageAspect.class);

    /**
     * Set only through the setter; aroundSendMessage uses it without a null check.
     */
    private MessageInterceptorExecutionChain messageInterceptorExecutionChain;

    /**
     * The args clause binds send's two arguments by name to eventTypeId and message.
     */
    @Around(value = "execution(* cn.com.pg.paas.stream.framework.StreamTemplate.send(java.lang.String,java.lang.Object)) " +
            "&&args(eventTypeId,message)", argNames = "proceedingJoinPoint,eventTypeId,message")
    public Object aroundSendMessage(ProceedingJoinPoint proceedingJoinPoint, String eventTypeId, Object message) throws Throwable {
        // This call sits outside the try, so a preHandle exception reaches the caller without
        // afterCompletion.
        boolean applyPreHandleResult = messageInterceptorExecutionChain.applyPreHandle(eventTypeId, message);
        // A cancelled send returns Boolean false to its caller.
        if (!applyPreHandleResult) {
            // afterCompletion has already been triggered by the chain
            return false;
        }
        Object result = null;

        try {
            result = proceedingJoinPoint.proceed(proceedingJoinPoint.getArgs());
            // A false or non-Boolean result skips postHandle but still gets afterCompletion.
            if (result instanceof Boolean && (Boolean) result) {
                messageInterceptorExecutionChain.applyPostHandle((Boolean) result, eventTypeId, message);
            }
            messageInterceptorExecutionChain.triggerAfterCompletion(eventTypeId, message, null);
            return result;
        } catch (Exception e) {
            messageInterceptorExecutionChain.triggerAfterCompletion(eventTypeId, message, e);
            throw e;
        }
    }

    public void setMessageInterceptorExecutionChain(MessageInterceptorExecutionChain messageInterceptorExecutionChain) {
        this.messageInterceptorExecutionChain = messageInterceptorExecutionChain;
    }
}
