/*
 * Wraps Hystrix's concurrency strategy with the platform one, installs the platform command
 * execution hook in Hystrix's process-wide plugin registry, and supplies default Feign interceptor
 * and builder hooks. Subclasses call init(), which reads the current plugins, resets the registry
 * and registers them again around the wrapped strategy. The strategy to wrap comes from
 * detectRegisteredConcurrencyStrategy(), which prefers the strategy given to the constructor over
 * the registered one.
 */
package org.zenritec.hystrix.core.config;

import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategyDefault;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;
import com.netflix.hystrix.strategy.metrics.HystrixMetricsPublisher;
import com.netflix.hystrix.strategy.properties.HystrixPropertiesStrategy;

import feign.Contract;
import feign.Feign;
import feign.RequestInterceptor;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.zenritec.feign.core.context.internal.DefaultPlatformFeignRequestInterceptor;
import org.zenritec.feign.core.util.FeignHystrixUtil;
import org.zenritec.hystrix.core.PlatformHystrixCommandExecutionHook;
import org.zenritec.hystrix.core.PlatformHystrixConcurrencyStrategy;

public abstract class PlatformHystrixConfigurer {

    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Holds per instance, not per class, so each configurer built resets the global registry once;
     * compareAndSet lets only one of several concurrent init() calls do it.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    /**
     * May be null, in which case the strategy already registered with Hystrix is wrapped instead.
     */
    private HystrixConcurrencyStrategy existingConcurrencyStrategy;

    public PlatformHystrixConfigurer(HystrixConcurrencyStrategy existingConcurrencyStrategy) {
        this.existingConcurrencyStrategy = existingConcurrencyStrategy;
    }

    /**
     * Default used when a subclass does not override it.
     */
    protected RequestInterceptor requestInterceptor() {
        return new DefaultPlatformFeignRequestInterceptor();
    }

    /**
     * Builds the Feign builder from the given contract and interceptor by delegating to
     * FeignHystrixUtil.
     */
    protected Feign.Builder feignHystrixBuilder(RequestInterceptor requestInterceptor,
                                                Contract feignContract) {
        return FeignHystrixUtil.builder(feignContract, requestInterceptor, true);
    }

    protected final void init() {
        if (initialized.compareAndSet(false, true)) {
            // The current plugins are read before the reset because reset discards every
            // registration, and the notifier, publisher and properties strategy must survive it.
            HystrixEventNotifier eventNotifier = HystrixPlugins.getInstance().getEventNotifier();
            HystrixMetricsPublisher metricsPublisher = HystrixPlugins.getInstance().getMetricsPublisher();
            HystrixPropertiesStrategy propertiesStrategy = HystrixPlugins.getInstance().getPropertiesStrategy();
            // A new platform hook is used, so any execution hook registered earlier is not carried
            // over.
            HystrixCommandExecutionHook commandExecutionHook = new PlatformHystrixCommandExecutionHook();
            HystrixConcurrencyStrategy concurrencyStrategy = detectRegisteredConcurrencyStrategy();

            /* Reset the plugins, then register the wrapped concurrency strategy and the previously registered plugins again. */
            HystrixPlugins.reset();
            // The chosen strategy becomes the delegate of the platform strategy.
            HystrixConcurrencyStrategy strategy = new PlatformHystrixConcurrencyStrategy(concurrencyStrategy);
            HystrixPlugins.getInstance().registerConcurrencyStrategy(strategy);
            HystrixPlugins.getInstance().registerEventNotifier(eventNotifier);
            HystrixPlugins.getInstance().registerMetricsPublisher(metricsPublisher);
            HystrixPlugins.getInstance().registerPropertiesStrategy(propertiesStrategy);
            HystrixPlugins.getInstance().registerCommandExecutionHook(commandExecutionHook);
        }
    }

    /**
     * With no constructor strategy, the registered one is returned. Otherwise the constructor
     * strategy is returned: silently if the registered one is Hystrix's default, and with a
     * warning if it is a different custom strategy.
     */
    protected HystrixConcurrencyStrategy detectRegisteredConcurrencyStrategy() {
        HystrixConcurrencyStrategy registeredStrategy = HystrixPlugins.getInstance().getConcurrencyStrategy();
        if (null == existingConcurrencyStrategy) {
            return registeredStrategy;
        } else {
            if (registeredStrategy instanceof HystrixConcurrencyStrategyDefault) {
                return existingConcurrencyStrategy;
            } else {
                // A custom registered strategy equal to the constructor's is the same choice, so
                // no warning is logged.
                if (!existingConcurrencyStrategy.equals(registeredStrategy)) {
                    this.log.warn("Multiple HystrixConcurrencyStrategy detected. Bean of HystrixConcurrencyStrategy was used.");
                }

                return existingConcurrencyStrategy;
            }
        }
    }

}
