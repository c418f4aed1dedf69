package com.cydevia.core.util.exceptions;

public class UserFriendlyRuntimeException extends RuntimeException implements IUserFriendlyException {

    public UserFriendlyRuntimeException(String message) {
        super(message);
    }
}
