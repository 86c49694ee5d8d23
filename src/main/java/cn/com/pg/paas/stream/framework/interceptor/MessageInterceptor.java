package cn.com.pg.paas.stream.framework.interceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MessageInterceptor include three methods:{@link #preHandle(String, Object)}、
 * {@link #postHandle(boolean, String, Object)} and {@link #afterCompletion(String, Object, Exception)}.
 * Interceptors can be registered to intercept the operation of sending message。
 *
 * 消息拦截器的接口定义了preHandle()、postHandle()、afterCompletion()等3个方法。这些方法可以用来对发送消息的操作进行拦截
 *
 * @see MessageInterceptorExecutionChain
 * @see SendMessageAspect
 *
 */
public interface MessageInterceptor {

    Logger log = LoggerFactory.getLogger(MessageInterceptor.class);

    /**
     * This threshold preHandle should return a boolean，if control the operation of the sent message
     *
     * <ul>
     * <li>true: this method will operate normally</li>
     * <li>false: cancel this operation in sending</li>
     * </ul>
     *
     * @return true or false
     */
    default boolean preHandle(String eventTypeId, Object message) {
        // Defaults to true, so an interceptor that only observes never cancels a send.
        return true;
    }

    /**
     * SendMessageAspect calls this only after send returned Boolean true, so sendResult is always
     * true there.
     */
    default void postHandle(boolean sendResult, String eventTypeId, Object message) {

    }

    /**
     * Callback after send Message.
     * This method will be called after preHandle return true.
     */
    default void afterCompletion(String eventTypeId, Object message, Exception ex) {

    }
}
