package com.branovia.event;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.annotation.Order;

/**
 * One part of the patching component that must be set up once the application is ready (see
 * ComponentInitialization, which runs them as the system user in ascending order()).
 */
public interface PatchingComponentInitialization {

    String name();

    void init(boolean jetAgent);

    /** The rank among the initializers: the class's {@link Order} value, 0 without one. */
    default int order() {
        Order order = AnnotationUtils.findAnnotation(getClass(), Order.class);
        return order == null ? 0 : order.value();
    }
}
