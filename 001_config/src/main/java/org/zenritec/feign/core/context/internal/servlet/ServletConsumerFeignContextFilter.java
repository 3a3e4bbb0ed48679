/*
 * Servlet filter that flattens the request headers and binds the platform-prefixed ones for the
 * current thread while the rest of the chain runs. Because it is also the Feign interceptor, calls
 * made inside the chain carry those headers.
 */
package org.zenritec.feign.core.context.internal.servlet;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.zenritec.feign.core.context.PlatformFeignContextHolder;
import org.zenritec.feign.core.context.internal.DefaultPlatformFeignRequestInterceptor;

public class ServletConsumerFeignContextFilter extends DefaultPlatformFeignRequestInterceptor implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        Map<String, String> headers = new HashMap<>();
        for (String name : Collections.list(httpRequest.getHeaderNames())) {
            // Only the first value of a repeated header is kept, because getHeader returns the
            // first.
            headers.put(name, httpRequest.getHeader(name));
        }

        PlatformFeignContextHolder.set(headers);
        try {
            chain.doFilter(request, response);
        } finally {
            // The clear sits in finally, so a pooled server thread drops the headers even when the
            // chain throws.
            PlatformFeignContextHolder.clear();
        }
    }
}
