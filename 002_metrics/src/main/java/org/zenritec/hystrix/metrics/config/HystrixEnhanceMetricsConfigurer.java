/*
 * Supplies a HystrixEnhanceMetricsBinder; each call to hystrixEnhanceMetricsBinder() constructs a
 * fresh instance.
 */
package org.zenritec.hystrix.metrics.config;

import org.zenritec.hystrix.metrics.HystrixEnhanceMetricsBinder;

public class HystrixEnhanceMetricsConfigurer {

    public HystrixEnhanceMetricsBinder hystrixEnhanceMetricsBinder() {
        return new HystrixEnhanceMetricsBinder();
    }
}
