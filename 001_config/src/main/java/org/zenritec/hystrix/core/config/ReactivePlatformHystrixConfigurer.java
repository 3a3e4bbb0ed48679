package org.zenritec.hystrix.core.config;

import feign.RequestInterceptor;

import org.zenritec.feign.core.context.internal.reactive.ReactiveConsumerFeignContextFilter;

public class ReactivePlatformHystrixConfigurer {

    public RequestInterceptor requestInterceptor() {
        return new ReactiveConsumerFeignContextFilter();
    }


}
