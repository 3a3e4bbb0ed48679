/*
 * Picks either a Hystrix-wrapping Feign builder or a plain one by flag, then sets the given
 * contract and interceptor; the caller adds the client and the target.
 */
package org.zenritec.feign.core.util;

import feign.Contract;
import feign.Feign;
import feign.RequestInterceptor;
import feign.hystrix.HystrixFeign;

public final class FeignHystrixUtil {

    private FeignHystrixUtil() {
    }

    public static Feign.Builder builder(Contract contract, RequestInterceptor requestInterceptor, boolean hystrixEnabled) {
        Feign.Builder builder = hystrixEnabled ? HystrixFeign.builder() : Feign.builder();
        return builder.contract(contract).requestInterceptor(requestInterceptor);
    }
}
