// Stand-in for Cling's org.fourthline.cling.model.ValidationException: a description that breaks the UPnP rules.
package org.fourthline.cling.model;

public class ValidationException extends Exception {

    /**
     * Carries only a message; Cling's also holds a list of ValidationError.
     */
    public ValidationException(String message) {
        super(message);
    }
}
