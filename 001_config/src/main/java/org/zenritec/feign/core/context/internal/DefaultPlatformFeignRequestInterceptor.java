/*
 * Copies every header held for the current thread onto each outgoing Feign request, and adds none
 * when nothing is held.
 */
package org.zenritec.feign.core.context.internal;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.zenritec.feign.core.context.PlatformFeignContextHolder;

public class DefaultPlatformFeignRequestInterceptor implements RequestInterceptor {

    @Override
    public void apply(RequestTemplate template) {
        PlatformFeignContextHolder.get().forEach((name, value) -> template.header(name, value));
    }
}
