// Stand-in for the root shell library's ShellException: a shell could not be started or used.
package exceptions;

public class ShellException extends Exception {
    public ShellException(Throwable cause) {
        super(cause);
    }
}
