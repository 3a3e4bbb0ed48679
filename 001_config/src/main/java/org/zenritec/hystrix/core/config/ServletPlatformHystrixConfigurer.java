package org.zenritec.hystrix.core.config;

import feign.RequestInterceptor;

import org.zenritec.feign.core.context.internal.servlet.ServletConsumerFeignContextFilter;

public class ServletPlatformHystrixConfigurer {

    public RequestInterceptor requestInterceptor() {
        return new ServletConsumerFeignContextFilter();
    }
}
