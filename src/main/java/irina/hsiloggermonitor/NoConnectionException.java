package irina.hsiloggermonitor;

/*
 * Exception thrown if there is no connection
 */

public class NoConnectionException extends Exception {
    public NoConnectionException (String message)
    {
        super(message);
    }
    public NoConnectionException ()
    {
        super();
    }

}
