/*
 * Groovy syntax error carrying a message, an optional cause, and a line and column position, whose
 * getMessage returns only the original message text.
 */
package org.fentefen;

import org.codehaus.groovy.syntax.SyntaxException;

public class GLSyntaxException extends SyntaxException {

    public GLSyntaxException(String message, int line, int column) {
        super(message, line, column);
    }

    /**
     * Keeps the underlying failure as the cause alongside the position.
     */
    public GLSyntaxException(String message, Throwable cause, int line, int column) {
        super(message, cause, line, column);
    }

    // Report the plain message, without the position details SyntaxException appends.
    public String getMessage() {
        return super.getOriginalMessage();
    }
}
