/*
 * Reconfigures Hystrix as soon as it is constructed, because the constructor calls init(). It uses
 * the reactive consumer context filter as the Feign request interceptor.
 */
package org.zenritec.hystrix.core.config;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import feign.RequestInterceptor;

import org.zenritec.feign.core.context.internal.reactive.ReactiveConsumerFeignContextFilter;

public class ReactivePlatformHystrixConfigurer extends PlatformHystrixConfigurer {

    public ReactivePlatformHystrixConfigurer(HystrixConcurrencyStrategy existingConcurrencyStrategy) {
        super(existingConcurrencyStrategy);
        init();
    }

    public RequestInterceptor requestInterceptor() {
        return new ReactiveConsumerFeignContextFilter();
    }


}
