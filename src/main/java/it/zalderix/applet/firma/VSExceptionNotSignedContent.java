/*
 * Checked exception that passes the wrapped exception to Exception as its cause.
 */
package it.zalderix.applet.firma;

public final class VSExceptionNotSignedContent extends Exception
{
    private static final long serialVersionUID = -4412583569071390387L;
	public VSExceptionNotSignedContent(Exception e)
	{
	    super(e);
	}     
}
