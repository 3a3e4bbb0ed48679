/*
 * Binds the enhanced metrics to a simple registry and runs two commands in one group. It then
 * checks the thread-pool gauges and the command counter, tagged by the group, which is also the
 * default pool key.
 */
package org.zenritec.hystrix.metrics;

import com.netflix.hystrix.Hystrix;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.strategy.HystrixPlugins;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.zenritec.hystrix.metrics.config.HystrixEnhanceMetricsConfigurer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class HystrixEnhanceMetricsBinderTest {

    private static final String GROUP = "EnhanceMetrics";

    @AfterEach
    void reset() {
        Hystrix.reset();
        // Plugins and pools are global, so resetting them keeps this registration from leaking
        // into other tests.
        HystrixPlugins.reset();
    }

    @Test
    void publishesFifteenThreadPoolGauges() {
        SimpleMeterRegistry registry = new SimpleMeterRegistry();
        new HystrixEnhanceMetricsConfigurer().hystrixEnhanceMetricsBinder().bindTo(registry);

        for (int i = 0; i < 2; i++) {
            new HystrixCommand<String>(HystrixCommandGroupKey.Factory.asKey(GROUP)) {

                @Override
                protected String run() {
                    return "done";
                }
            }.execute();
        }

        // Fifteen gauges with the thread-pool prefix are expected for this pool's key.
        assertEquals(15, registry.getMeters().stream().filter(meter -> meter instanceof Gauge
                && meter.getId().getName().startsWith("hystrix.thread.pool.")
                && GROUP.equals(meter.getId().getTag("key"))).count());
        // 10 and -1 are the Hystrix default core size and maximum queue size, read back from the
        // properties.
        assertEquals(10, registry.get("hystrix.thread.pool.core.size").tag("key", GROUP).gauge().value());
        assertEquals(-1, registry.get("hystrix.thread.pool.max.queue.size").tag("key", GROUP).gauge().value());
        // Two executions give a task total of 2.
        assertEquals(2, registry.get("hystrix.thread.pool.task.total").tag("key", GROUP).gauge().value());
        assertNotNull(registry.find("hystrix.execution").counter());
    }
}
