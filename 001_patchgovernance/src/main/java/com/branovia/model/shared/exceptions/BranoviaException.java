package com.branovia.model.shared.exceptions;

/** A failure of the program's own logic (bad input, unexpected data). */
public class BranoviaException extends Exception {

    public BranoviaException(String message) {
        super(message);
    }
}
