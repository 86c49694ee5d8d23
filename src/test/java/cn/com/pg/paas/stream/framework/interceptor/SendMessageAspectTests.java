/*
 * Unit tests of SendMessageAspect.aroundSendMessage, run with a mocked ProceedingJoinPoint and
 * interceptors that record each call. They check the order of preHandle, postHandle and
 * afterCompletion, and what happens on a successful, refused or failing send. A refused preHandle
 * or a failing send must complete only the interceptors that passed. The last test checks that one
 * thread's cancelled send leaves another send's completions alone.
 */
package cn.com.pg.paas.stream.framework.interceptor;

import java.util.ArrayList;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class SendMessageAspectTests {

    private final List<String> calls = new ArrayList<>();

    /**
     * Builds one interceptor per flag, named i0, i1 and so on. Each appends to calls and passes
     * preHandle only when its flag is true and the message is not "cancel".
     */
    private SendMessageAspect aspect(boolean... preHandleResults) {
        ArrayList<MessageInterceptor> interceptors = new ArrayList<>();
        for (int i = 0; i < preHandleResults.length; i++) {
            String name = "i" + i;
            boolean preHandleResult = preHandleResults[i];
            interceptors.add(new MessageInterceptor() {
                @Override
                public boolean preHandle(String eventTypeId, Object message) {
                    calls.add("pre " + name);
                    return preHandleResult && !"cancel".equals(message);
                }

                @Override
                public void postHandle(boolean sendResult, String eventTypeId, Object message) {
                    calls.add("post " + name);
                }

                @Override
                public void afterCompletion(String eventTypeId, Object message, Exception ex) {
                    calls.add("after " + name + (ex == null ? "" : " " + ex.getMessage()));
                }
            });
        }
        SendMessageAspect aspect = new SendMessageAspect();
        aspect.setMessageInterceptorExecutionChain(new MessageInterceptorExecutionChain(interceptors));
        return aspect;
    }

    /**
     * The mock's proceed returns the given result, or throws it when it is an Exception.
     */
    private ProceedingJoinPoint send(Object result) throws Throwable {
        ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
        if (result instanceof Exception) {
            when(joinPoint.proceed(any())).thenThrow((Exception) result);
        } else {
            when(joinPoint.proceed(any())).thenReturn(result);
        }
        return joinPoint;
    }

    @Test
    void successfulSendRunsPostHandleThenAfterCompletionInReverse() throws Throwable {
        assertThat(aspect(true, true).aroundSendMessage(send(true), "e", "m")).isEqualTo(true);
        // preHandle runs in list order, while postHandle and then afterCompletion run in reverse.
        assertThat(calls).containsExactly("pre i0", "pre i1", "post i1", "post i0", "after i1", "after i0");
    }

    @Test
    void cancelledSendCompletesOnlyInterceptorsThatPassed() throws Throwable {
        assertThat(aspect(true, true, false, true).aroundSendMessage(send(true), "e", "m")).isEqualTo(false);
        // i2 refuses, so the send returns false whatever proceed would return, and i3's preHandle
        // never runs. No postHandle runs; afterCompletion runs only for i1 and then i0, not for
        // i2.
        assertThat(calls).containsExactly("pre i0", "pre i1", "pre i2", "after i1", "after i0");
    }

    @Test
    void failingSendCompletesWithTheException() throws Throwable {
        ProceedingJoinPoint joinPoint = send(new IllegalStateException("broken"));
        assertThatThrownBy(() -> aspect(true).aroundSendMessage(joinPoint, "e", "m")).hasMessage("broken");
        // The send's exception reaches afterCompletion and is then rethrown unchanged, and
        // postHandle is skipped.
        assertThat(calls).containsExactly("pre i0", "after i0 broken");
    }

    @Test
    void concurrentCancelledSendLeavesTheOtherSendsCompletions() throws Throwable {
        SendMessageAspect aspect = aspect(true, true);
        ProceedingJoinPoint joinPoint = mock(ProceedingJoinPoint.class);
        // During the outer send, another thread sends "cancel", which i0 refuses. That thread must
        // not use or clear the outer send's record of passed interceptors. The expected list is
        // therefore the outer pre i0 and pre i1, the other thread's refused pre i0, then the outer
        // completions.
        when(joinPoint.proceed(any())).thenAnswer(invocation -> {
            Thread other = new Thread(() -> {
                try {
                    aspect.aroundSendMessage(send(true), "e", "cancel");
                } catch (Throwable e) {
                    throw new IllegalStateException(e);
                }
            });
            other.start();
            // join makes the other thread's calls land before the outer send goes on, so the
            // expected order is fixed.
            other.join();
            return true;
        });
        assertThat(aspect.aroundSendMessage(joinPoint, "e", "m")).isEqualTo(true);
        assertThat(calls).containsExactly("pre i0", "pre i1", "pre i0", "post i1", "post i0", "after i1", "after i0");
    }
}
