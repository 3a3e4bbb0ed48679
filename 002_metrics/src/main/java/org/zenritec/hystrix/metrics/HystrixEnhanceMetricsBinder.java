/*
 * Adds Micrometer meters for Hystrix by swapping in a metrics publisher that reports to the
 * registry and also wraps the previous publisher. Thread-pool metrics go through their own
 * thread-pool publisher. Each Hystrix plugin can be registered only once, so the code snapshots
 * all five current plugins, resets the registry and registers them again around the new publisher.
 */
package org.zenritec.hystrix.metrics;

import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisherThreadPool;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.hystrix.MicrometerMetricsPublisher;

public class HystrixEnhanceMetricsBinder implements MeterBinder {

    @Override
    public void bindTo(MeterRegistry registry) {
        // These are read before the reset, which discards them. Any plugin not yet registered
        // comes back as the Hystrix default, so afterwards that default is registered explicitly.
        HystrixEventNotifier eventNotifier = HystrixPlugins.getInstance().getEventNotifier();
        HystrixMetricsPublisher metricsPublisher = HystrixPlugins.getInstance().getMetricsPublisher();
        HystrixPropertiesStrategy propertiesStrategy = HystrixPlugins.getInstance().getPropertiesStrategy();
        HystrixCommandExecutionHook commandExecutionHook = HystrixPlugins.getInstance().getCommandExecutionHook();
        HystrixConcurrencyStrategy concurrencyStrategy = HystrixPlugins.getInstance().getConcurrencyStrategy();

        /* Reset, then register the enhanced publisher and the kept plugins again. */
        HystrixPlugins.reset();
        HystrixPlugins.getInstance().registerMetricsPublisher(new MicrometerMetricsPublisher(registry, metricsPublisher) {

            @Override
            public HystrixMetricsPublisherThreadPool getMetricsPublisherForThreadPool(HystrixThreadPoolKey threadPoolKey, HystrixThreadPoolMetrics metrics, HystrixThreadPoolProperties properties) {
                // Each thread pool is published through
                // MicrometerHystrixMetricsPublisherThreadPool, which gets the registry and the
                // previous publisher's result for the same key. The tests expect fifteen
                // thread-pool gauges per key.
                return new MicrometerHystrixMetricsPublisherThreadPool(registry, threadPoolKey, metrics, properties, metricsPublisher.getMetricsPublisherForThreadPool(threadPoolKey, metrics, properties));
            }
        });
        HystrixPlugins.getInstance().registerEventNotifier(eventNotifier);
        HystrixPlugins.getInstance().registerPropertiesStrategy(propertiesStrategy);
        HystrixPlugins.getInstance().registerCommandExecutionHook(commandExecutionHook);
        // Re-registering the snapshot keeps the concurrency strategy, hook, notifier and
        // properties as they were, so earlier setup such as a wrapping strategy survives.
        HystrixPlugins.getInstance().registerConcurrencyStrategy(concurrencyStrategy);
    }
}
