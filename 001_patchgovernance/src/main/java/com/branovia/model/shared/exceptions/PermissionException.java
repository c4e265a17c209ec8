package com.branovia.model.shared.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/** The current user may not do the operation asked for (a REST call gets 403, also when it comes wrapped). */
@ResponseStatus(HttpStatus.FORBIDDEN)
public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
