/*
 * Publishes one Hystrix thread pool's live counters and two of its configured limits as Micrometer
 * gauges. The constructor stores the registry, the metrics source, the properties and a delegate
 * publisher. It also builds one "key" tag from the pool key's name. initialize() runs the delegate
 * and then registers every gauge against the stored registry. Each gauge name comes from
 * genMetricName. Each value is computed lazily by applying its function to the metrics or
 * properties object whenever the registry reads the gauge.
 */
package org.zenritec.hystrix.metrics;

import com.netflix.hystrix.HystrixThreadPoolKey;
import com.netflix.hystrix.HystrixThreadPoolMetrics;
import com.netflix.hystrix.HystrixThreadPoolProperties;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisherThreadPool;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;

import java.util.function.ToDoubleFunction;

import org.zenritec.sdk.toolkit.util.lang.StrUtil;

public class MicrometerHystrixMetricsPublisherThreadPool implements HystrixMetricsPublisherThreadPool {

    /**
     * Every name produced by genMetricName starts with this prefix followed by SEPARATOR.
     */
    private static final String METRICS_PREFIX = "hystrix";

    private static final String SEPARATOR = ".";

    private static final String NAME_THREAD_POOL_CURRENT_ACTIVE = "thread.pool.current.active";
    private static final String NAME_THREAD_POOL_ROLLING_MAX_ACTIVE = "thread.pool.rolling.max.active";
    private static final String NAME_THREAD_POOL_CURRENT_SIZE = "thread.pool.current.size";

    private static final String NAME_THREAD_POOL_CORE_SIZE = "thread.pool.core.size";
    private static final String NAME_THREAD_POOL_LARGEST_SIZE = "thread.pool.largest.size";
    private static final String NAME_THREAD_POOL_MAXIMUM_SIZE = "thread.pool.maximum.size";
    private static final String NAME_THREAD_POOL_QUEUE_SIZE = "thread.pool.queue.size";

    private static final String NAME_THREAD_POOL_TASK_TOTAL = "thread.pool.task.total";
    private static final String NAME_THREAD_POOL_TASK_COMPLETED_TOTAL = "thread.pool.task.completed.total";

    private static final String NAME_THREAD_POOL_ROLLING_EXECUTED = "thread.pool.rolling.executed";
    private static final String NAME_THREAD_POOL_EXECUTED_TOTAL = "thread.pool.executed.total";

    private static final String NAME_THREAD_POOL_ROLLING_REJECTED = "thread.pool.rolling.rejected";
    private static final String NAME_THREAD_POOL_REJECTED_TOTAL = "thread.pool.rejected.total";

    private static final String NAME_THREAD_POOL_MAX_QUEUE_SIZE = "thread.pool.max.queue.size";
    private static final String NAME_THREAD_POOL_QUEUE_REJECTION_THRESHOLD = "thread.pool.queue.rejection.threshold";

    private final MeterRegistry meterRegistry;

    private final HystrixThreadPoolMetrics metrics;

    /**
     * Shared by every gauge of this pool, so all of them carry the same key tag and can be told
     * apart from other pools only by it.
     */
    private final Iterable<Tag> tags;

    private final HystrixThreadPoolProperties properties;

    private final HystrixMetricsPublisherThreadPool metricsPublisherForThreadPool;

    public MicrometerHystrixMetricsPublisherThreadPool(MeterRegistry registry, HystrixThreadPoolKey threadPoolKey, HystrixThreadPoolMetrics metrics, HystrixThreadPoolProperties properties, HystrixMetricsPublisherThreadPool metricsPublisherForThreadPool) {
        this.meterRegistry = registry;
        this.metrics = metrics;
        this.properties = properties;
        this.metricsPublisherForThreadPool = metricsPublisherForThreadPool;
        // Example: a pool key named "orders" gives the tag key=orders on each gauge registered in
        // initialize().
        this.tags = Tags.of("key", threadPoolKey.name());
    }

    @Override
    public void initialize() {
        // The delegate is initialized before any gauge is registered, so its own setup runs first
        // and is not skipped if a registration below throws.
        this.metricsPublisherForThreadPool.initialize();

        // metrics
        gaugeThreadPool(NAME_THREAD_POOL_CURRENT_ACTIVE, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentActiveCount().longValue());
        gaugeThreadPool(NAME_THREAD_POOL_ROLLING_MAX_ACTIVE, this.meterRegistry, this.tags, this.metrics, HystrixThreadPoolMetrics::getRollingMaxActiveThreads);
        gaugeThreadPool(NAME_THREAD_POOL_CURRENT_SIZE, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentPoolSize().longValue());

        gaugeThreadPool(NAME_THREAD_POOL_CORE_SIZE, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentCorePoolSize().longValue());
        gaugeThreadPool(NAME_THREAD_POOL_LARGEST_SIZE, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentLargestPoolSize().longValue());
        gaugeThreadPool(NAME_THREAD_POOL_MAXIMUM_SIZE, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentMaximumPoolSize().longValue());
        gaugeThreadPool(NAME_THREAD_POOL_QUEUE_SIZE, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentQueueSize().longValue());

        gaugeThreadPool(NAME_THREAD_POOL_TASK_TOTAL, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentTaskCount().longValue());
        gaugeThreadPool(NAME_THREAD_POOL_TASK_COMPLETED_TOTAL, this.meterRegistry, this.tags, this.metrics, metric -> metric.getCurrentCompletedTaskCount().longValue());
        gaugeThreadPool(NAME_THREAD_POOL_ROLLING_EXECUTED, this.meterRegistry, this.tags, this.metrics, HystrixThreadPoolMetrics::getRollingCountThreadsExecuted);
        gaugeThreadPool(NAME_THREAD_POOL_EXECUTED_TOTAL, this.meterRegistry, this.tags, this.metrics, HystrixThreadPoolMetrics::getCumulativeCountThreadsExecuted);

        gaugeThreadPool(NAME_THREAD_POOL_ROLLING_REJECTED, this.meterRegistry, this.tags, this.metrics, HystrixThreadPoolMetrics::getRollingCountThreadsRejected);
        gaugeThreadPool(NAME_THREAD_POOL_REJECTED_TOTAL, this.meterRegistry, this.tags, this.metrics, HystrixThreadPoolMetrics::getCumulativeCountThreadsRejected);

        // properties
        gaugeThreadPool(NAME_THREAD_POOL_MAX_QUEUE_SIZE, this.meterRegistry, this.tags, this.properties, properties -> properties.maxQueueSize().get());
        // These two gauges read configured limits rather than live counts. get() is called on
        // every read of the gauge, not once here, and its Integer result is unboxed and widened to
        // double.
        gaugeThreadPool(NAME_THREAD_POOL_QUEUE_REJECTION_THRESHOLD, this.meterRegistry, this.tags, this.properties, properties -> properties.queueSizeRejectionThreshold().get());
    }

    /**
     * Overload for metrics-backed gauges that passes a null keyword, so the name is just the
     * prefix plus name.
     */
    private void gaugeThreadPool(String name, MeterRegistry registry, Iterable<Tag> tags, HystrixThreadPoolMetrics obj, ToDoubleFunction<HystrixThreadPoolMetrics> f) {
        gaugeThreadPool(null, name, registry, tags, obj, f);
    }

    /**
     * Builds a gauge whose value is f applied to obj at each read, attaches the shared tags and
     * registers it in the given registry.
     */
    private void gaugeThreadPool(String keyword, String name, MeterRegistry registry, Iterable<Tag> tags, HystrixThreadPoolMetrics obj, ToDoubleFunction<HystrixThreadPoolMetrics> f) {
        Gauge.builder(genMetricName(keyword, name), obj, f).tags(tags).register(registry);
    }

    /**
     * Same as the metrics overload but for the properties object. The null-keyword calls are
     * resolved by the declared type of obj, which is why both forms can coexist.
     */
    private void gaugeThreadPool(String name, MeterRegistry registry, Iterable<Tag> tags, HystrixThreadPoolProperties obj, ToDoubleFunction<HystrixThreadPoolProperties> f) {
        gaugeThreadPool(null, name, registry, tags, obj, f);
    }

    private void gaugeThreadPool(String keyword, String name, MeterRegistry registry, Iterable<Tag> tags, HystrixThreadPoolProperties obj, ToDoubleFunction<HystrixThreadPoolProperties> f) {
        Gauge.builder(genMetricName(keyword, name), obj, f).tags(tags).register(registry);
    }

    /**
     * Single-argument form that always leaves the keyword out.
     */
    private static String genMetricName(String name) {
        return genMetricName(null, name);
    }

    /**
     * Joins the prefix, an optional keyword and the name with dots. With keyword null and name
     * "thread.pool.queue.size" the result is "hystrix.thread.pool.queue.size". With keyword "core"
     * it is "hystrix.core.thread.pool.queue.size". A keyword that trimToNull turns into null is
     * dropped.
     */
    private static String genMetricName(String keyword, String name) {
        String kw = StrUtil.trimToNull(keyword);
        if (null != kw) {
            return METRICS_PREFIX + SEPARATOR + kw + SEPARATOR + name;
        }

        return METRICS_PREFIX + SEPARATOR + name;
    }
}
