/*
 * Turns Feign 4xx client errors into HystrixBadRequestException, which Hystrix hands to the caller
 * without a fallback and without counting it toward the circuit breaker. Other errors pass through
 * unchanged.
 */
package org.zenritec.hystrix.core;

import com.netflix.hystrix.HystrixInvokable;
import com.netflix.hystrix.exception.HystrixBadRequestException;
import com.netflix.hystrix.strategy.executionhook.HystrixCommandExecutionHook;

import feign.FeignException;

public class PlatformHystrixCommandExecutionHook extends HystrixCommandExecutionHook {

    @Override
    public <T> Exception onExecutionError(HystrixInvokable<T> commandInstance, Exception e) {
        if (e instanceof FeignException.FeignClientException) {
            return new HystrixBadRequestException(e.getMessage(), e);
        }

        return e;
    }
}
