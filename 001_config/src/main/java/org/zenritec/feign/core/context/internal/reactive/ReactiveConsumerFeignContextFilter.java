/*
 * Binds a reactive request's platform headers while the downstream chain is subscribed. A global
 * Reactor schedule hook carries whatever context is bound when a task is scheduled over to the
 * thread that runs it. The same object is also the Feign interceptor that reads this context.
 */
package org.zenritec.feign.core.context.internal.reactive;

import java.util.Map;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import org.zenritec.feign.core.context.PlatformFeignContextHolder;
import org.zenritec.feign.core.context.internal.DefaultPlatformFeignRequestInterceptor;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

public class ReactiveConsumerFeignContextFilter extends DefaultPlatformFeignRequestInterceptor implements WebFilter {

    static {
        // The context is captured at schedule time on the scheduling thread. Restoring the
        // previous value afterwards keeps pooled scheduler threads from holding another request's
        // headers.
        Schedulers.onScheduleHook("platformFeignContext", task -> {
            Map<String, String> context = PlatformFeignContextHolder.get();
            return () -> {
                Map<String, String> previous = PlatformFeignContextHolder.get();
                PlatformFeignContextHolder.set(context);
                try {
                    task.run();
                } finally {
                    PlatformFeignContextHolder.set(previous);
                }
            };
        });
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        Map<String, String> headers = exchange.getRequest().getHeaders().toSingleValueMap();
        /* Bound and cleared on the subscribing thread. */
        return Mono.fromDirect(subscriber -> {
            PlatformFeignContextHolder.set(headers);
            try {
                chain.filter(exchange).subscribe(subscriber);
            } finally {
                PlatformFeignContextHolder.clear();
            }
        });
    }
}
