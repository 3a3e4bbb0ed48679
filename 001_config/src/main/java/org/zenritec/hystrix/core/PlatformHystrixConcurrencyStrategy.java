/*
 * Decorates another Hystrix concurrency strategy. Thread pools, queues and request variables come
 * straight from the delegate. Each callable is wrapped so that the platform header context of the
 * submitting thread is bound on the worker thread for the call. The delegate's own wrapping still
 * runs, inside this one.
 */
package org.zenritec.hystrix.core;

import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariable;
import com.netflix.hystrix.strategy.concurrency.HystrixRequestVariableLifecycle;
import com.netflix.hystrix.strategy.properties.HystrixProperty;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.zenritec.feign.core.context.PlatformFeignContextHolder;

public class PlatformHystrixConcurrencyStrategy extends HystrixConcurrencyStrategy {

    /**
     * Every call is forwarded to this strategy; it must not be null, because each method
     * dereferences it.
     */
    private final HystrixConcurrencyStrategy concurrencyStrategy;

    public PlatformHystrixConcurrencyStrategy(HystrixConcurrencyStrategy concurrencyStrategy) {
        this.concurrencyStrategy = concurrencyStrategy;
    }

    @Override
    public ThreadPoolExecutor getThreadPool(HystrixThreadPoolKey threadPoolKey, HystrixProperty<Integer> corePoolSize, HystrixProperty<Integer> maximumPoolSize, HystrixProperty<Integer> keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
        return this.concurrencyStrategy.getThreadPool(threadPoolKey, corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    public ThreadPoolExecutor getThreadPool(HystrixThreadPoolKey threadPoolKey, HystrixThreadPoolProperties threadPoolProperties) {
        return this.concurrencyStrategy.getThreadPool(threadPoolKey, threadPoolProperties);
    }

    @Override
    public BlockingQueue<Runnable> getBlockingQueue(int maxQueueSize) {
        return this.concurrencyStrategy.getBlockingQueue(maxQueueSize);
    }

    @Override
    public <T> HystrixRequestVariable<T> getRequestVariable(HystrixRequestVariableLifecycle<T> rv) {
        return this.concurrencyStrategy.getRequestVariable(rv);
    }

    @Override
    public <T> Callable<T> wrapCallable(Callable<T> callable) {
        /* Carry the caller's context onto the worker thread. */
        Map<String, String> context = PlatformFeignContextHolder.get();
        // The context is read before delegating, on the caller's thread; the returned lambda runs
        // later on a Hystrix pool thread.
        Callable<T> wrapped = this.concurrencyStrategy.wrapCallable(callable);
        return () -> {
            Map<String, String> previous = PlatformFeignContextHolder.get();
            PlatformFeignContextHolder.set(context);
            try {
                return wrapped.call();
            } finally {
                // Restoring, rather than clearing, leaves the worker as it was. A reused pool
                // thread never carries one request's headers into the next, and nested calls stay
                // intact.
                PlatformFeignContextHolder.set(previous);
            }
        };
    }
}
