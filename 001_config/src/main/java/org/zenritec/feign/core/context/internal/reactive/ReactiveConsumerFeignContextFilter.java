package org.zenritec.feign.core.context.internal.reactive;

import java.util.Map;

import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;
import org.zenritec.feign.core.context.PlatformFeignContextHolder;
import org.zenritec.feign.core.context.internal.DefaultPlatformFeignRequestInterceptor;

import reactor.core.publisher.Mono;

public class ReactiveConsumerFeignContextFilter extends DefaultPlatformFeignRequestInterceptor implements WebFilter {

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        Map<String, String> headers = exchange.getRequest().getHeaders().toSingleValueMap();
        return chain.filter(exchange)
                .doFirst(() -> PlatformFeignContextHolder.set(headers))
                .doFinally(signal -> PlatformFeignContextHolder.clear());
    }
}
