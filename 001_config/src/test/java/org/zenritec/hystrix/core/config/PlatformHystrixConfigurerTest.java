/*
 * Checks the platform Hystrix setup end to end. The servlet and reactive filters must carry only
 * prefixed headers onto a Hystrix thread and leave nothing bound afterwards. The configurer must
 * wrap the right concurrency strategy while keeping the other plugins. The Feign builder must map
 * 4xx responses to bad requests.
 */
package org.zenritec.hystrix.core.config;

import com.netflix.hystrix.Hystrix;
import com.netflix.hystrix.HystrixCommand;
import com.netflix.hystrix.HystrixCommandGroupKey;
import com.netflix.hystrix.exception.HystrixBadRequestException;
import com.netflix.hystrix.exception.HystrixRuntimeException;
import com.netflix.hystrix.strategy.HystrixPlugins;
import com.netflix.hystrix.strategy.concurrency.HystrixConcurrencyStrategy;
import com.netflix.hystrix.strategy.eventnotifier.HystrixEventNotifier;

import feign.Client;
import feign.Contract;
import feign.FeignException;
import feign.Param;
import feign.RequestInterceptor;
import feign.RequestLine;
import feign.RequestTemplate;
import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.servlet.Filter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.zenritec.feign.core.context.PlatformFeignContextHolder;
import org.zenritec.hystrix.core.PlatformHystrixCommandExecutionHook;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlatformHystrixConfigurerTest {

    /**
     * Holds the template built inside the last command; applyInCommand sets it and
     * assertPlatformHeaderOnly checks it.
     */
    private RequestTemplate applied;

    @AfterEach
    void reset() {
        // Hystrix plugins and pools are global, and each plugin may be registered only once, so
        // every test starts from a clean registry.
        Hystrix.reset();
        HystrixPlugins.reset();
    }

    @Test
    void servletFilterCarriesPlatformHeadersIntoHystrixThread() throws Exception {
        // The returned interceptor is also the servlet filter, so the same object binds the
        // headers and applies them.
        RequestInterceptor interceptor = new ServletPlatformHystrixConfigurer(null).requestInterceptor();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Platform-Tenant", "t1");
        request.addHeader("Accept", "text/plain");

        ((Filter) interceptor).doFilter(request, new MockHttpServletResponse(), (req, res) -> applyInCommand(interceptor, "ServletContext"));

        // The prefix check drops Accept, and the tenant header survives the hop to the command
        // thread.
        assertPlatformHeaderOnly();
    }

    @Test
    void reactiveFilterCarriesPlatformHeadersIntoHystrixThread() {
        // Here the interceptor is also a WebFilter. The chain switches to Schedulers.single(), so
        // the header reaches the command only through the schedule hook and then the Hystrix
        // callable wrapping.
        RequestInterceptor interceptor = new ReactivePlatformHystrixConfigurer(null).requestInterceptor();
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/")
                .header("X-Platform-Tenant", "t1").header("Accept", "text/plain"));

        ((WebFilter) interceptor).filter(exchange, ex -> Mono.fromRunnable(() -> applyInCommand(interceptor, "ReactiveContext"))
                .subscribeOn(Schedulers.single()).then()).block();

        assertPlatformHeaderOnly();
    }

    @Test
    void configurerWrapsTheChosenConcurrencyStrategyAndKeepsPlugins() {
        // Two distinct queues show which strategy the wrapper delegates to, since getBlockingQueue
        // is forwarded unchanged.
        BlockingQueue<Runnable> registeredQueue = new LinkedBlockingQueue<>();
        BlockingQueue<Runnable> passedQueue = new LinkedBlockingQueue<>();
        HystrixEventNotifier eventNotifier = new HystrixEventNotifier() {
        };

        HystrixPlugins.getInstance().registerConcurrencyStrategy(strategy(registeredQueue));
        HystrixPlugins.getInstance().registerEventNotifier(eventNotifier);
        new ServletPlatformHystrixConfigurer(null);
        // When null is passed, the strategy that was already registered is the one wrapped.
        assertSame(registeredQueue, HystrixPlugins.getInstance().getConcurrencyStrategy().getBlockingQueue(1));
        assertInstanceOf(PlatformHystrixCommandExecutionHook.class, HystrixPlugins.getInstance().getCommandExecutionHook());
        // The event notifier registered earlier survives the configurer's plugin changes.
        assertSame(eventNotifier, HystrixPlugins.getInstance().getEventNotifier());

        HystrixPlugins.reset();
        // When nothing is registered, the passed strategy is wrapped.
        new ServletPlatformHystrixConfigurer(strategy(passedQueue));
        assertSame(passedQueue, HystrixPlugins.getInstance().getConcurrencyStrategy().getBlockingQueue(1));

        HystrixPlugins.reset();
        HystrixPlugins.getInstance().registerConcurrencyStrategy(strategy(registeredQueue));
        new ServletPlatformHystrixConfigurer(strategy(passedQueue));
        // When both exist, the passed strategy wins over the registered one.
        assertSame(passedQueue, HystrixPlugins.getInstance().getConcurrencyStrategy().getBlockingQueue(1));
    }

    @Test
    void hystrixFeignClientTurnsClientErrorsIntoBadRequests() {
        // The stub client answers with the status taken from the last URL segment, so /status/404
        // gives 404. It echoes the X-Seen header collection as the body.
        Client client = (request, options) -> Response.builder()
                .request(request)
                .status(Integer.parseInt(request.url().substring(request.url().lastIndexOf('/') + 1)))
                .body(String.valueOf(request.headers().get("X-Seen")), StandardCharsets.UTF_8)
                .build();
        StatusApi api = new ServletPlatformHystrixConfigurer(null)
                .feignHystrixBuilder(template -> template.header("X-Seen", "yes"), new Contract.Default())
                .client(client)
                .target(StatusApi.class, "http://builder-hook");

        // "[yes]" shows that the builder applied the given interceptor: it is the header list
        // printed by String.valueOf.
        assertEquals("[yes]", api.status(200));
        // 404 is a Feign client error, so the execution hook rethrows it as a bad request with the
        // Feign exception as its cause.
        HystrixBadRequestException badRequest = assertThrows(HystrixBadRequestException.class, () -> api.status(404));
        assertInstanceOf(FeignException.class, badRequest.getCause());
        // 503 is not a client error, so Hystrix reports it as an ordinary failure.
        assertThrows(HystrixRuntimeException.class, () -> api.status(503));
    }

    private void applyInCommand(RequestInterceptor interceptor, String group) {
        // Runs the interceptor inside a real Hystrix command, so it executes on a Hystrix pool
        // thread and not on the caller's.
        this.applied = new HystrixCommand<RequestTemplate>(HystrixCommandGroupKey.Factory.asKey(group)) {

            @Override
            protected RequestTemplate run() {
                RequestTemplate template = new RequestTemplate();
                interceptor.apply(template);
                return template;
            }
        }.execute();
    }

    private void assertPlatformHeaderOnly() {
        assertEquals(Collections.singletonMap("X-Platform-Tenant", Collections.singletonList("t1")), this.applied.headers());
        // This is checked on the test thread after the filter returns, which proves the cleanup in
        // finally.
        assertTrue(PlatformFeignContextHolder.get().isEmpty());
    }

    private static HystrixConcurrencyStrategy strategy(BlockingQueue<Runnable> queue) {
        // Overrides only getBlockingQueue, so the returned queue marks which strategy is in use.
        return new HystrixConcurrencyStrategy() {

            @Override
            public BlockingQueue<Runnable> getBlockingQueue(int maxQueueSize) {
                return queue;
            }
        };
    }

    interface StatusApi {

        @RequestLine("GET /status/{code}")
        String status(@Param("code") int code);
    }
}
