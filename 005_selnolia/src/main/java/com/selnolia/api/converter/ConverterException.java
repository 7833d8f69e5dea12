package com.selnolia.api.converter;

import com.selnolia.api.exception.SelnoliaException;

/**
 * Checked. Thrown when no route leads between two message categories, a converter class cannot be
 * created, or a transformation fails.
 */
public class ConverterException extends SelnoliaException {

    public ConverterException(String message) {
        super(message);
    }
}
