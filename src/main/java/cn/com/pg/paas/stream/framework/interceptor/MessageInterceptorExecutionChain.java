package cn.com.pg.paas.stream.framework.interceptor;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ObjectUtils;

/**
 * 实现 {@link MessageInterceptorExecutionChain} 封装 {@link MessageInterceptor} 操作，实现多种拦截器链式调用。
 */
public class MessageInterceptorExecutionChain {

    private static final Logger log = LoggerFactory.getLogger(MessageInterceptorExecutionChain.class);

    /**
     * 记录执行到了哪一个拦截器， 也就是说返回false时的拦截器之前
     **/
    private final ThreadLocal<Integer> interceptorIndex = ThreadLocal.withInitial(() -> -1);
    private ArrayList<MessageInterceptor> messageInterceptorList;

    /**
     * A null list becomes an empty one, so every apply and trigger loop simply runs zero times.
     */
    public MessageInterceptorExecutionChain(ArrayList<MessageInterceptor> messageInterceptorList) {
        if (messageInterceptorList == null) {
            messageInterceptorList = new ArrayList<>();
        }
        this.messageInterceptorList = messageInterceptorList;
    }

    /**
     * Apply preHandle methods of registered interceptors.
     *
     * @return {@code true} if the execution chain should proceed with the
     * next interceptor or the handler itself. Else, the sending is cancelled.
     */
    public boolean applyPreHandle(String eventTypeId, Object message) throws Exception {
        // The index is per thread and outlives each call. Resetting it stops a cancelled send from
        // firing afterCompletion on interceptors from this thread's previous send.
        this.interceptorIndex.set(-1);
        if (!ObjectUtils.isEmpty(messageInterceptorList)) {
            for (int i = 0; i < messageInterceptorList.size(); i++) {
                MessageInterceptor messageInterceptor = messageInterceptorList.get(i);
                // If preHandle throws, the exception leaves this method and no afterCompletion
                // runs for the earlier interceptors.
                if (!messageInterceptor.preHandle(eventTypeId, message)) {
                    // 如果返回false，会对已执行的拦截器调用afterCompletion
                    triggerAfterCompletion(eventTypeId, message, null);
                    return false;
                }
                // Recorded only after a true return. With three interceptors where the second
                // returns false, the index is 0, so only the first gets afterCompletion.
                this.interceptorIndex.set(i);
            }
        }
        return true;
    }

    /**
     * Apply postHandle methods of registered interceptors.
     */
    public void applyPostHandle(boolean sendResult, String eventTypeId, Object message) {
        if (!ObjectUtils.isEmpty(messageInterceptorList)) {
            // Runs in reverse registration order for every interceptor, ignoring the recorded
            // index.
            for (int i = messageInterceptorList.size() - 1; i >= 0; i--) {
                MessageInterceptor messageInterceptor = messageInterceptorList.get(i);
                messageInterceptor.postHandle(sendResult, eventTypeId, message);
            }
        }
    }

    /**
     * Trigger afterCompletion callbacks on the mapped MessageInterceptors.
     * Will just invoke afterCompletion for all interceptors whose preHandle invocation
     * has successfully completed and returned true.
     */
    public void triggerAfterCompletion(String eventTypeId, Object message, Exception ex) {
        if (!ObjectUtils.isEmpty(messageInterceptorList)) {
            // Walks back from the last interceptor whose preHandle returned true; -1 means none.
            for (int i = interceptorIndex.get(); i >= 0; i--) {
                MessageInterceptor messageInterceptor = messageInterceptorList.get(i);
                // Throwable is caught so one failing callback neither skips the rest nor replaces
                // the send's own outcome.
                try {
                    messageInterceptor.afterCompletion(eventTypeId, message, ex);
                } catch (Throwable ex2) {
                    log.error("MessageInterceptor.afterCompletion threw exception", ex2);
                }
            }
        }
    }

}
