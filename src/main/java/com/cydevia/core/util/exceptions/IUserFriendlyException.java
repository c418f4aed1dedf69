package com.cydevia.core.util.exceptions;

/**
 * Marks an exception whose message is already localized and fit to show to an end user.
 */
public interface IUserFriendlyException {
}
