/*
 * Reconfigures Hystrix as soon as it is constructed, because the constructor calls init(). It uses
 * the servlet consumer context filter as the Feign request interceptor.
 */
package org.zenritec.hystrix.core.config;

import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;

import feign.RequestInterceptor;

import org.zenritec.feign.core.context.internal.servlet.ServletConsumerFeignContextFilter;

public class ServletPlatformHystrixConfigurer extends PlatformHystrixConfigurer {

    public ServletPlatformHystrixConfigurer(HystrixConcurrencyStrategy existingConcurrencyStrategy) {
        super(existingConcurrencyStrategy);
        init();
    }

    public RequestInterceptor requestInterceptor() {
        return new ServletConsumerFeignContextFilter();
    }
}
