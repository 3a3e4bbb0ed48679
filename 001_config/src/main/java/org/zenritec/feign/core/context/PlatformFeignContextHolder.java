/*
 * Keeps, per thread, the incoming headers whose names start with the platform prefix, ignoring
 * case, so that outgoing calls can copy them. Callers set them before the work runs and clear or
 * restore them afterwards.
 */
package org.zenritec.feign.core.context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class PlatformFeignContextHolder {

    public static final String HEADER_PREFIX = "x-platform-";

    private static final ThreadLocal<Map<String, String>> CONTEXT = new ThreadLocal<>();

    private PlatformFeignContextHolder() {
    }

    public static Map<String, String> get() {
        Map<String, String> context = CONTEXT.get();
        return null == context ? Collections.emptyMap() : context;
    }

    public static void set(Map<String, String> headers) {
        Map<String, String> context = new HashMap<>();
        headers.forEach((name, value) -> {
            // The prefix test ignores case, so "X-Platform-Tenant" is kept and "Accept" is
            // dropped; headers must not be null.
            if (name.regionMatches(true, 0, HEADER_PREFIX, 0, HEADER_PREFIX.length())) {
                context.put(name, value);
            }
        });
        CONTEXT.set(Collections.unmodifiableMap(context));
    }

    public static void clear() {
        CONTEXT.remove();
    }
}
