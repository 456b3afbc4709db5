package irina.hsiloggermonitor;

/*
 *  Exception thrown if the root path cannot be found
 */

public class RootPathException extends Exception {
    public RootPathException(String message)
    {
        super(message);
    }
    public RootPathException()
    {
        super();
    }
}
