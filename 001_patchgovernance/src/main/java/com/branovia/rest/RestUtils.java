package com.branovia.rest;

import java.net.URI;


import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Paths of the web application as seen by its clients (servlet context path included).
 */
@Component
public class RestUtils {

    private static final String EXPERIMENTAL_REST_PATH = "/experimental/patch-governance/";

    /** The base path of the patch-governance REST routes, ending with a slash. */
    public String getExperimentalRestBasePath() {
        return contextPath() + EXPERIMENTAL_REST_PATH;
    }

    /** A 302 to the given path of this web application. */
    public static ResponseEntity<String> redirectToAbsolutePathWithinWebapp(String path) {
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(contextPath() + path)).build();
    }

    private static String contextPath() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (attributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) attributes).getRequest().getContextPath();
        }
        return "";
    }
}
