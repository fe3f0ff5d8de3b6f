package com.portal.vcol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

/**
 * Schedules tasks by group: a group's tasks are queued only after every group it depends on has no
 * unfinished tasks. Consumer threads take from the priority queue and report back through
 * CompletionNotification or ErrorNotification.
 */
public class VCOLTaskQueue 
{
	
	private PriorityBlockingQueue<VCOLTask> queue;
	private List<VCOLTask> pendingTasks;
	private Map<Integer,Set<Integer>> dependencyMap;
	private Map<Integer,Set<Integer>> triggerMap;
	private Map<Integer,Integer> groupMap;
	private Map<Integer,Set<VCOLTask>> gMap;
	private Map<Integer,VCOLTask> taskMap;
	private Map<Integer,Integer> statusMap;
	private int numConsumers;
	private int numTasksStartedWith;
	private int numUnfinishedTasks;
	private int numDotsPrinted;
	private VCOLTaskComparator taskComparator;
	private Thread[] threadArray;
	private Boolean stopProcessing = false;
	private int numActiveThreads = 0;
	
	public int numInitiallyComplete = 0;
	public VCOLTask shutDownTask;

	// cached queue size, kept consistent inside 'synchronized (this)' blocks
	private int m_size;
	
	/**
	 * Status 2 means already complete. Such tasks are excluded from the work count, so 553 tasks
	 * with 3 complete give numTasksStartedWith = 550.
	 */
	VCOLTaskQueue (List<VCOLTask> tl,int numConsumers)
	{
		pendingTasks = tl;
		this.numConsumers = numConsumers;
		numDotsPrinted = 0;
		taskComparator = new VCOLTaskComparator ();
		queue = new PriorityBlockingQueue<VCOLTask> (tl.size(),taskComparator);
		dependencyMap = new ConcurrentHashMap<Integer,Set<Integer>> ();
		triggerMap = new ConcurrentHashMap<Integer,Set<Integer>> ();
		groupMap = new HashMap<Integer,Integer> ();
		gMap = new HashMap<Integer,Set<VCOLTask>> ();
		taskMap = new HashMap<Integer,VCOLTask> ();
		statusMap = new HashMap<Integer,Integer> ();
		
		threadArray = new Thread [numConsumers];

		// initialize shutdown sentinel task (passed to consumers
		// to let them know to shut down)
		shutDownTask = new VCOLTask (-1,-1,-1,null,null);
		
		// initialize size
		m_size = 0;
		
		for (int i=0;i<tl.size();i++)
		{
			if (tl.get(i).status == 2)
				numInitiallyComplete++;
		}
		numUnfinishedTasks = numTasksStartedWith = pendingTasks.size()-numInitiallyComplete;
	}
	
	/**
	 * Builds the maps, starts the consumers, then blocks and prints progress until every counted
	 * task has finished or processing stops. It returns true on every path.
	 */
	public boolean ProcessTasks ()
	{
		
		// Return early so no consumer threads are started when there is nothing to run.
		if (numTasksStartedWith == 0)
		{
			Vcol.Info ("INFO: All tasks are complete");
			return true;
		}
		
		// Generate maps that keep things in dependency order
		GenerateMaps ();
		
		// Start up consumers
		for (int i=0;i<numConsumers;i++)
		{
			VCOLConsumer c = new VCOLConsumer (this);
			threadArray[i] = new Thread (c);
			threadArray[i].start ();
		}

		synchronized (this)
		{
			while (numDotsPrinted < numTasksStartedWith)
			{
				try
				{

					if (numUnfinishedTasks > 0)
					{
						int numQueued = m_size;
						
						// printing to console of auditing queued size 
						// to check that tasks are no longer waiting on queue
						if (stopProcessing)
						{
							Vcol.Debug ("numQueued = " + m_size + ", and numActiveThreads = " + numActiveThreads);
							if (numActiveThreads == 0)
								break;
						}
						// With nothing queued and no consumer holding a task, no completion can
						// queue more work. Waiting here would never end.
						if (numQueued==0 && numActiveThreads == 0)
						{
							if (stopProcessing)
							{
								break;
							}
							else
							{
								// something went wrong
								Vcol.Error ("ERROR: queue is empty yet numUnfinishedTasks = " + numUnfinishedTasks);
							break;
							}
						}
					}
					
					int numFinished = numTasksStartedWith - numUnfinishedTasks;
					
					if (numFinished > numDotsPrinted)
					{
						for (int i=numDotsPrinted;i<numFinished;i++)
						{
							// Every 50, print something like " (250/553)" 
							if ((i % 50 == 0) && (i>0))
							{
								System.out.println (" (" + i + "/" + numTasksStartedWith + ")");
							}
							System.out.print (".");
						}
						System.out.flush ();
					}
					numDotsPrinted = numFinished;
					if (numUnfinishedTasks > 0)
					{
						// This releases the lock until CompletionNotification or ErrorNotification
						// calls notify.
						wait ();
					}
					else
					{
						// at the end, print something like ".............. (553/553)"  
						if ((numFinished % 50) != 0)
						{
							// Pads a short last line to the 50-dot width. For 553 done, 553 % 50 =
							// 3, so 47 spaces are printed before " (553/553)".
							for (int i=numFinished % 50;i<50;i++)
							{
								System.out.print (" ");
							}
						}
						System.out.println (" (" + numFinished + "/" + numTasksStartedWith + ")");
						System.out.flush ();
					}
				}
				catch (Exception e)
				{
					Vcol.Error ("Exception caught: " + e);
				}
			}
		}
		
		// To shut down, we put a sentinel shutDownTask on the queue.
		// Note that we still could have consumer threads waiting on an empty queue.
		// Thus, we need a sentinel for each thread.

		System.out.println ("");
		for (int i=0;i<numConsumers;i++)
		{
			// Each consumer takes one sentinel, so one is needed per thread. A thread blocked on
			// an empty queue would otherwise never return.
			put (shutDownTask);
		}
		
		for (int i=0;i<numConsumers;i++)
		{
			try
			{
				// The 5 s timeout keeps a stuck consumer from hanging shutdown.
				threadArray[i].join (5000);
			}
			catch (InterruptedException e) 
			{
				e.printStackTrace ();
			}
		}
		
		return true;
	}
	
	/**
	 * Blocks outside the lock so put and the notifications are not held up. Once processing has
	 * stopped, the sentinel is returned instead of the dequeued task.
	 */
	public VCOLTask take () throws InterruptedException
	{
		VCOLTask task = queue.take ();
		synchronized (this)
		{
			if (stopProcessing)
				return shutDownTask;
			// increment num active threads here - but only if we're not stopping processing
			numActiveThreads++;

			// Note: This count will be consistent inside a 'synchronized (this)' block
			m_size--;
			
		}
		
		// record start in database
		try
		{
			Connection conn = VCOLDatabase.getConnection ();
			long millis = System.currentTimeMillis();
			long threadId = Thread.currentThread().getId();
			PreparedStatement ps = VCOLDatabase.getStartStatusStatement();
			ps.setInt (1,1);
			ps.setLong (2,threadId);
			ps.setLong (3,millis);
			ps.setLong (4,task.taskId);
			ps.executeUpdate ();
			conn.commit ();
		}
		catch (Exception e)
		{
			Vcol.Error ("ERROR: failed to set status on task to db");
			// The task is non-null here, so ErrorNotification undoes the numActiveThreads
			// increment above.
			ErrorNotification (task,e);
			return shutDownTask;
		}
			
		return task;
	}
	
	// could be multiple producer threads (consumers) so we have to make sure this is thread safe
	public void put (VCOLTask task)
	{
		synchronized (this)
		{
			// m_size is counted before the element becomes takeable, so a take's decrement can
			// never run first and push it below zero.
			m_size++;
		}
		queue.put (task);
	}

	// Trigger: called when a task completes
	// this is to trigger tasks that were waiting once the group it depends upon has been completed
	// Note that this routine is called successively and thus bottlenecks at 'synchronized'. This will be
	// a performance issue if you have a very large number of tasks, each with its own group id.
	private synchronized void Trigger (VCOLTask completedTask)
	{
		// Reduce number of tasks in this group
		// If all tasks have finished in this group, examine triggerMap to see if it has a dependency
		// If yes, then remove dependency from corresponding dependencyMap.
		// If dependencyMap is empty, queue any pending tasks that have not yet finished yet.

		// MUST BE SYNCHRONIZED due to parallel triggers
		
		int numTasksLeftInGroup = groupMap.get (completedTask.groupId) - 1;
		groupMap.put (completedTask.groupId,numTasksLeftInGroup);
		if (numTasksLeftInGroup == 0)
		{
			// check trigger map for groups that depend on this one
			Set<Integer> dependentsGroups = triggerMap.get (completedTask.groupId);
			if (dependentsGroups != null)
			{
				for (Integer gid : dependentsGroups)
				{
					Set<Integer> dg = dependencyMap.get (gid);
					if (dg != null)
					{
						// Must be careful of parallelism! Doing it this way assumes that
						// this logic is only done once per group.
						dg.remove (completedTask.groupId);
						if (dg.isEmpty ())
						{
							// Safe to queue these tasks now - not yet complete though
							Set<VCOLTask> thisGroup = gMap.get (gid);
							if (thisGroup != null)
							{
								for (VCOLTask t : thisGroup)
								{
									// Status 2 tasks in a released group are counted as done and
									// are not queued again.
									if (t.status <= 1)
										put (t);
									else
										Vcol.Debug ("INFO: Not queueing task: " + t.taskId + " because status = " + t.status);
										
								}
							}
						}
					}
				}
			}
		}
	}

	// consumers could jump into multiple phases at same time - thus need to make sure this is thread safe
	// completed notification
	public void CompletionNotification (VCOLTask task)
	{
		// update task status
		try
		{
			Connection conn = VCOLDatabase.getConnection ();
			long millis = System.currentTimeMillis();
			PreparedStatement ps = VCOLDatabase.getCompletionStatusStatement ();
			ps.setInt (1,2);
			ps.setLong (2,millis);
			ps.setInt (3,task.taskId);
			ps.executeUpdate ();
			conn.commit ();
			task.status = 2;
		}
		catch (Exception e)
		{
			Vcol.Error ("ERROR: failed to set completion status on task to db");
			ErrorNotification (task,e);
			return;
		}
				
		synchronized (this)
		{
			Trigger (task);
			numUnfinishedTasks--;
			
			numActiveThreads--;
			notify ();
		}
	}

	// If one of the consumers notifies of an error, we stop handing out any tasks waiting on the queue
	// Note the main reason for this method to be synchronized is to change 'stopProcessing' and the call to 'notify()'
	public synchronized void ErrorNotification (VCOLTask task,Exception e)
	{
		stopProcessing = true;
		if (task != null)
		{
			Vcol.Error ("ERROR: taskid: " + task.taskId + " - " + e);
			numActiveThreads--;	
		}
		else if (e != null)
		{
			Vcol.Error ("ERROR: Consumer thread caught unexpected InterruptedException - exiting" + e);
		}
		else
		{
			Vcol.Error ("ERROR: Somebody called ErrorNotification");			
		}
		notify ();
	}
	
	public synchronized boolean StopProcessing ()
	{
		return stopProcessing;
	}
	
	// you can get the number of unfinished tasks
	public synchronized int getNumUnfinishedTasks ()
	{
		return numUnfinishedTasks;
	}
	
	//
	// dependencyMap and triggerMap use ConcurrentHashMap:
	// dependencyMap - for each group, which groups must complete before tasks in this group can be queued
	// triggerMap - for each group, which groups depend on it and must be triggered after it completes
	// groupMap - how many unfinished tasks are in each group
	// gMap - all the tasks for a group
	//
	
	private void GenerateMaps ()
	{
		// First, generate depedency map
		Iterator<VCOLTask> iter = pendingTasks.iterator ();
		int numAlreadyCompleted = 0;
		while (iter.hasNext ())
		{
			VCOLTask p = iter.next ();
			
			statusMap.put (p.taskId,p.status);
			taskMap.put (p.taskId,p);
			if (p.status == 2)
				numAlreadyCompleted++;
			
			// increment if we've seen that group before, else add it
			Integer num = groupMap.get (p.groupId);
			if (num == null)
			{
				groupMap.put (p.groupId,1);
				Set<VCOLTask> s = new HashSet<VCOLTask> ();
				s.add (p);
				gMap.put (p.groupId,s);
			}
			else
			{
				groupMap.put (p.groupId,1+num.intValue ());
				gMap.get (p.groupId).add (p);
			}
			
			// Now generate dependency map and trigger map
			
			if ((p.dependencies != null) && (p.dependencies.length > 0))
			{
				Set<Integer> thisGroup = dependencyMap.get (p.groupId);
				if (thisGroup == null)
				{
					thisGroup = new HashSet<Integer> ();
					dependencyMap.put (p.groupId,thisGroup);
				}
				
				// Record the fact that we have a dependency on the current groups
				for (int i=0;i<p.dependencies.length;i++)
				{
					thisGroup.add (p.dependencies[i]);		
					
					// add/insert into trigger map - if gid (group id) completes, we need to hit this group
					Set<Integer> triggerSet = triggerMap.get (p.dependencies[i]);
					if (triggerSet == null)
					{
						triggerSet = new HashSet<Integer> ();
						triggerMap.put (p.dependencies[i],triggerSet);
					}
					triggerSet.add (p.groupId);					
				}
			}
			else if (p.status <= 1)
			{
				// safe to queue when no dependencies
				put (p);
				iter.remove ();
			}
			else
			{
				Vcol.Debug ("INFO: Not queueing task: " + p.taskId + " because status = " + p.status);				
			}
		}
		
		// This must run after the loop so that every group count in groupMap is final before it is
		// decremented.
		if (numAlreadyCompleted > 0)
			AdjustForCompleteTasks ();
	}
	
	// Called when we have tasks that were already completed.
	// Trigger off of the groups of those tasks using the statusMap
	private void AdjustForCompleteTasks ()
	{
		Iterator<Map.Entry<Integer,Integer>> it = statusMap.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry<Integer,Integer> pairs = it.next();
			if (pairs.getValue() == 2)
			{
				// This task is complete, so trigger off of this group so it's
				// group is 1 less due to this completed task
				VCOLTask p = taskMap.get (pairs.getKey ());
				Trigger (p);
			}
		}
	}

}
