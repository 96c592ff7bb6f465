/*
 * Checked error for failed project server lookups, since it extends Throwable.
 */
package com.zalvalor.talisman.repository;

public class ProjectServerRepositoryException extends Throwable {

    public ProjectServerRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
