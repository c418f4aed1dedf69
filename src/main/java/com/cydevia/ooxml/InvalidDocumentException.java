/*
 * Unchecked exception carrying a message and a cause, tagged with the IUserFriendlyException
 * interface.
 */
package com.cydevia.ooxml;

import com.cydevia.core.util.exceptions.IUserFriendlyException;

public class InvalidDocumentException extends RuntimeException implements IUserFriendlyException {
    public InvalidDocumentException(String errorMessage, Throwable th) {
        super(errorMessage, th);
    }
}
