/*
 * Reports whether a log server was reachable and how many messages succeeded or failed; the fields
 * have package access, so only same-package code can set them.
 */
package cz.galriza.eyeface.java.structures;

public class EfLogToServerStatus
{	
	boolean server_is_reachable;
	int		num_messages_ok		;
	int		num_messages_failed	;

	
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append("Log server status:");
		s.append("	Server reachable: " + (server_is_reachable ? "Yes" : "No" ) + "\n");
		s.append("	Num messages OK: " + num_messages_ok + "\n");
		s.append("	Num messages failed: " + num_messages_failed + "\n");
		return s.toString();
	} 	
}
