/*
 * Runs one worker thread. It opens this thread's connection first, then takes tasks from the
 * shared queue and runs each in turn. Completed tasks are reported with CompletionNotification.
 * The loop stops at the shutdown task, at an interrupt, or at the first task that throws, which is
 * reported with ErrorNotification.
 */
package com.portal.vcol;

public class VCOLConsumer implements Runnable
{
	private final VCOLTaskQueue Q;
	
	VCOLConsumer(VCOLTaskQueue Q) { this.Q = Q; }
	
	public void run()
	{
		try { // dummy call to getConnection()
			
			VCOLDatabase.getConnection();
			// Connecting up front lets a thread that can't connect exit before it takes any task.
			if (VCOLDatabase.getConnection() == null) {
				Vcol.Error("ERROR: Failed to get connection");
				return;
			}
		}
		catch (Exception e) {
			Vcol.Error("ERROR: Failed to get connection: " + e);
			return;
		}
		
		while (true) {
			
			VCOLTask task = null;
			
			// On an interrupt, task is still null when passed to ErrorNotification.
			try { task = Q.take(); } catch (InterruptedException e) { Q.ErrorNotification(task, e); break; }

			if (task == Q.shutDownTask) {
				Vcol.Debug(Thread.currentThread().getId() + ": Got shutdown task");
				break; // get out of the loop
			}
				
			try {
				task.ExecTask();
			}
			catch (RuntimeException e) {
				Vcol.Debug(Thread.currentThread().getId() + ": Calling ErrorNotification");
				Q.ErrorNotification(task, e);
				break; // get out of the loop
			}
			
			Q.CompletionNotification(task);
		} // end infinite loop
		
		// Reached on every way out of the loop, so captured output is shown once per thread.
		try {
			VCOLDatabase.showOutput(); 
		}
        catch (Exception e) {
			Vcol.Warning("WARNING: Exception thrown from Database.showOutput: " + e);
		}
	}
}
