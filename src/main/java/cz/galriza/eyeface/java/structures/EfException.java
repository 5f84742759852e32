/*
 * Checked exception carrying a message; the nested subclass fixes that message to a set text for
 * initialization failures.
 */
package cz.galriza.eyeface.java.structures;

public class EfException extends Exception
{
	private static final long serialVersionUID = -8725887830077334372L;

	public EfException(String msg)
	{
		super(msg);
	}
	
	public static class EfInitException extends EfException
	{
		private static final long serialVersionUID = 4627817204575786677L;

		public EfInitException()
		{
			super("Error during EyeFace SDK initialization!");
		}
	}
}
