/*
 * Holds the property keys for switching Hystrix metrics on or off: a current key and a deprecated
 * older spelling.
 */
package org.zenritec.hystrix.metrics.constants;

public interface HystrixMetricsSystemPropertiesConstants {

    /**
     * Current key; prefer it over the deprecated binders form below.
     */
    String MANAGEMENT_METRICS_HYSTRIX_ENABLED = "management.metrics.hystrix.enabled";
    /**
     * @deprecated Use {@link #MANAGEMENT_METRICS_HYSTRIX_ENABLED} instead.
     */
    @Deprecated
    String MANAGEMENT_METRICS_BINDERS_HYSTRIX_ENABLED = "management.metrics.binders.hystrix.enabled";
}
