/*
 * Command-line driver that splits a virtual-column maintenance job into tasks stored in the
 * database and can then run them. main parses the arguments into the static fields (mode, job,
 * objectList, process, task id range), then loads configuration to set the log level, requires a
 * database connection and fills in a default object list. It then branches on mode: gentasks
 * checks that the database state allows the job, builds tasks with a job-specific generator and
 * saves them; readtasks loads saved tasks; showtasks and runtasks display or run an id range and
 * exit; showtiminginfo reports performance. With -execute, the generated or loaded task list goes
 * to a worker queue.
 */
package com.portal.vcol;

import com.portal.pcm.DefaultLog;
import com.portal.pcm.PortalContext;
import com.portal.vcol.VCOLTaskGenerator.JobType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Vcol 
{
	public static boolean checkSQLCodes = false;
	/**
	 * Option word taken from args[0] without its dash and lowercased, so "-GenTasks" becomes
	 * "gentasks"; main branches on this value.
	 */
	private static String mode = null;
	/**
	 * Stays JOB_UNKNOWN unless gentasks or readtasks names a job; setDefaultObjectList and the
	 * generator choice in main both read it.
	 */
	public static JobType job = JobType.JOB_UNKNOWN;
	/**
	 * Set only by -execute; decides whether main hands the task list to the worker queue at the
	 * end.
	 */
	private static boolean process = false;
	/**
	 * Filled in argument order by each -class option; if it is still empty, setDefaultObjectList
	 * may add "/event".
	 */
	public static List<String> objectList = new ArrayList<String>();
	/**
	 * Inclusive task id range used by showtasks and runtasks; the defaults cover every id.
	 */
	private static int minTaskId = 0;
	private static int maxTaskId = Integer.MAX_VALUE;
	
	// logLevel could be 1,2 or 3. 1 means default log level (only errors and infos)
	// 2 means warnings and errors are also logged and 3 means debug logging too
	public static int logLevel = 1; 
	/**
	 * Used by Error(String[]) to put each message line on its own line in the log entry.
	 */
	public static String eol = System.getProperty("line.separator");

	// usage() is called if command line is not correct.
	public static void usage() 
	{
		String scmd = "pin_virtual_gen";
		String s1 = "  ";
		System.out.println(scmd + ": this utility program is used to either:");
		System.out.println("   create: create virtual columns and supporting columns in the brm database,");
		System.out.println("   pre_export: temporarily remove the virtual columns in order to allow");
		System.out.println("               certain database export tools to function correctly,");
		System.out.println("   post_export: restore the temporarily removed virtual columns,");
		System.out.println("   verify_types: inspect row data to find \"new\" object names not listed in dd_objects_t or dd_types_t, or");
		System.out.println("   create_types: add \"new\" object names to dd_types_t table");
		System.out.println();
		
		System.out.println("The tool works by breaking down the required job into a set of tasks.");
		System.out.println("These tasks are first generated and stored in the database and are subsequently executed.");
		System.out.println("");
		System.out.println("Usage:");
		
		System.out.println(scmd + " -gentasks <create|pre_export|post_export|verify_types|create_types> [-execute]");
		System.out.println(s1 + "generate tasks and store them in the database");
		System.out.println(s1 + s1 + "-execute" + " : execute tasks after saving to DB,");
		
		System.out.println("");
		System.out.println(scmd + " -readtasks <create|pre_export|post_export|verify_types|create_types> [-execute]");
		System.out.println(s1 + "read previously stored tasks from database");
		System.out.println(s1 + s1 + "-execute" + " : execute tasks after reading from DB");
		
		System.out.println("");
		System.out.println(scmd + " -showtasks <minTaskId> <maxTaskId>");
		System.out.println(s1 + "   read corresponding tasks from the database and display");
		System.out.println(s1 + "   task details");
		// Terminates the JVM, so every caller of usage stops here; the parser relies on this
		// instead of returning after a bad argument.
		System.exit(0);
	}

	// This method is used to parse the command line arguments.
	// If not correct usage is called. 
	// This method sets variables minTaskId/maxTaskId/mode/job/process/objectList etc
	private static void ParseCommandLineArgs(String[] args) 
	{
		// Index of the next argument after the mode word.
		int i=1;
		// This check also prevents args[0] from being read when no arguments were given.
		if (args.length < 1 || !args[0].startsWith("-"))
		{
			usage();
		}
		mode = args[0].substring(1).toLowerCase();
		if (mode.equals("help"))
		{
			usage();
		}	
		else if (mode.equals("gentasks") || mode.equals("readtasks")) 
		{
			// The job name is required.
			if (i == args.length) 
			{
				usage();
			}
			// Prefix and suffix matching accepts spellings such as "pre_export", "preexport" and
			// "pre-export" for the same job.
			String s = args[i++].toLowerCase();
			if (s.equals("create")) 
			{
				job = JobType.JOB_CREATE;
			}
			else if (s.startsWith("pre") && s.endsWith("export")) 
			{
				job = JobType.JOB_PRE_EXPORT;
			}
			else if (s.startsWith("post") && s.endsWith("export")) 
			{
				job = JobType.JOB_POST_EXPORT;
			}
			else if (s.startsWith("pre") && s.endsWith("import")) 
			{
				job = JobType.JOB_POST_EXPORT;
			}
			else if (s.equals("revert")) 
			{
				job = JobType.JOB_REVERT;
			}
			else if (s.equals("verify_types")) 
			{
				job = JobType.JOB_VERIFY_TYPES;
			}
			else if (s.equals("create_types")) 
			{
				job = JobType.JOB_CREATE_TYPES;
			}
			else 
			{
				usage();
			}
			// After the job name, -execute and "-class <name>" may repeat in any order; any other
			// word, or -class with nothing after it, ends in usage.
			while (i < args.length) 
			{
				if (args[i].equalsIgnoreCase("-execute")) 
				{
					process = true;
				}
				else if (args[i].equalsIgnoreCase("-class")) 
				{
					// Moves onto the class name; the increment at the end of the loop then steps
					// past it.
					i++;
					if (i == args.length) 
					{
						usage();
					}
					objectList.add(args[i]);
				}
				else 
				{
					if (args[i].startsWith("-"))
					{
						System.err.println("Unknown option: " + args[i]);
					}
					usage();
				}
				
				i++;
			}
		}
		else if (mode.equals("showtasks") || mode.equals("runtasks") || mode.equals("showtask") || mode.equals("runtask")) 
		{
			// For example, "-showtasks 5" gives 5..5, "-showtasks 5 9" gives 5..9, and no numbers
			// gives 1..MAX_VALUE. A non-numeric minimum becomes 1, and a non-numeric maximum
			// becomes MAX_VALUE.
			if (i < args.length) 
			{
				try 
				{
					minTaskId = Integer.parseInt(args[i++]);
				}
				catch (NumberFormatException e) 
				{
					minTaskId = 1;
				}

				if (i < args.length) 
				{
					try 
					{
						maxTaskId = Integer.parseInt(args[i++]);
					}
					catch (NumberFormatException e) 
					{
						maxTaskId = Integer.MAX_VALUE;
					}
				}
				else 
				{
					maxTaskId = minTaskId;
				}
			}
			else 
			{
				minTaskId = 1;
				maxTaskId = Integer.MAX_VALUE;
			}

			// A third value, or any other trailing word, ends in usage.
			if (i != args.length) 
			{
				if (args[i].startsWith("-"))
				{
					System.err.println("Unknown option: " + args[i]);
				}
				usage();
			}
		}
		else if (mode.equals("showtiminginfo")) 
		{
			// showtiminginfo accepts no further arguments.
			if (i != args.length) 
			{
				if (args[i].startsWith("-"))
				{
					System.err.println("Unknown option: " + args[i]);
				}
				usage();
			}
		}
		else 
		{
			usage();
		}
	}
	
	// InitLog is to decide log level.
	private static void InitLog()
	{
		// These bit values match the type numbers the helpers below pass to Log (2 error, 4
		// warning, 32 info, 8 debug). logLevel 1 sets flags 2|32 = 34, logLevel 2 sets 2|4|32 =
		// 38, and any other value leaves the flags unchanged.
		int LOG_ERROR = 2;
		int LOG_WARNING = 4;
		int LOG_NOTICE = 32;
		
		if (logLevel == 1)
		{
			DefaultLog.setFlags(LOG_ERROR | LOG_NOTICE);
		}
		else if (logLevel == 2)
		{
			DefaultLog.setFlags(LOG_ERROR | LOG_WARNING | LOG_NOTICE);
		}
	}
	
	// Log method
	private static void Log(int type, String s)
	{
		DefaultLog.log(type, s);
	}
	
	// Log errors
	public static void Error(String s) 
	{
		Log(2, s);		
		if(logLevel >= 1)
		{
			System.err.println(s);
		}	
	}
	
	public static void Error(String []s) 
	{
		// Each line goes to stderr separately, but the log gets a single entry. For example,
		// {"a","b"} is logged as "a" + eol + "\tb", with no separator after the last line.
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<s.length; i++)
		{
			System.err.println(s[i]);
			sb.append(s[i]);
			if(i != (s.length -1))
			{
				sb.append(eol).append("\t");
			}			
		}
		Log(2, sb.toString());		
	}
	
	// Log Warnings
	public static void Warning(String s) 
	{
		// Always logged, but echoed to stderr only when logLevel is 2 or higher.
		Log(4, s);
		if(logLevel >= 2)
		{
			System.err.println(s);
		}	
	}	
	
	// Log Debug messages
	public static void Debug(String s) 
	{

		// Logged with type 8 and echoed only when logLevel is 3.
		Log(8, s);
		if(logLevel >= 3)
		{
			System.err.println(s);
		}
	}
	
	// Log Infos
	public static void Info(String s) 
	{
		// Info messages are echoed to stderr whatever the logLevel.
		Log(32, s);
		System.err.println(s);
	}

	
	// Default list of objects
	private static boolean setDefaultObjectList()
	{
		// Applies only when no -class was given. create and revert default to "/event".
		// verify_types defaults to "/event" only while no object is virtualized yet, and other
		// jobs keep an empty list. Returns false only when the virtualized-object count lookup
		// throws.
		try
		{
			if (objectList.size() == 0) 
			{
				if (job == JobType.JOB_CREATE || job == JobType.JOB_REVERT) 
				{
					objectList.add("/event");
				}
				else 
				{
					if (job == JobType.JOB_VERIFY_TYPES && VCOLTaskPersistence.GetNumObjectsVirtualized() == 0)
					{
						objectList.add("/event");		
					}
				}
			}
			return true;
		}
		catch(Exception e)
		{
			Error("Exception thrown from setDefaultObjectList: " + e);
			return false;
		}
	
		
	}

	// Main..
	public static void main(String[] args) 
	{
		// Parse command line args
		ParseCommandLineArgs(args);

		// Runs after parsing, so help and argument errors exit before any configuration or
		// database work.
		PortalContext.initHostnameAndProgramName("Vcol");   
		
		// get configuration values
		Properties props = VCOLConfig.getConfig();
		// getConfig has already reported why the file could not be read.
		if (props == null)
		{
			System.exit(1);
		}
		
		// get the infranet.log.level
		logLevel = Integer.valueOf(props.getProperty("infranet.log.level", "1")).intValue();

		// initiate the log
		InitLog();
		

		// Generating connection
		try
		{
			// A null connection and a thrown exception both lead to the same message and exit
			// status 1.
			if(VCOLDatabase.getConnection() == null)
			{
				throw new Exception("Could not get database connection");
			}
		}
		catch (Exception e)
		{
			Error("ERROR: Could not establish database connection.");
			System.exit(1);
		}
		
		// get the infranet.vcol.worker_threads
		int workerThreads = Integer.valueOf(props.getProperty("infranet.vcol.worker_threads", "10")).intValue();

		// assign task table name to taskTable variable.
		String taskTable = VCOLTaskPersistence.taskTable;

		// Stays null for showtiminginfo, so the -execute block below would report that there are
		// no tasks.
		List<VCOLTask> taskList = null;

		// set default object list
		if(!setDefaultObjectList())
		{
			Error("ERROR: setDefaultObjectList return false");
			System.exit(1);
		}

		// if this command is pin_virtual_gen gentasks
		if (mode.equals("gentasks")) 
		{
			int objectsVirtualized = 0; 
			int columnsVirtualized = 0;

			String s[];
			// gentasks refuses to replace a run that is partly complete; resuming it requires
			// -readtasks.
			if (!VCOLTaskPersistence.NoneStartedOrAllPassed()) 
			{
				s = new String[]{"ERROR: Previous run in inconsistent state, some tasks completed some did not", 
					"       Repeat command using \"-readtasks\" instead of \"-gentasks\"."};
				Error(s);
				System.exit(1);
			}

			try
			{
				objectsVirtualized = VCOLTaskPersistence.GetNumObjectsVirtualized();

				// Only virtual columns on EVENT_T are counted; this count tells the pre_export and
				// post_export states apart.
				columnsVirtualized = VCOLTaskPersistence.GetSetOfVirtualColumns("EVENT_T").size();
			}
			catch(Exception e)
			{
				Error("ERROR: GetNumObjectsVirtualized through an error: " + e);
				System.exit(1);
			}

			// Preconditions by job: create needs no objects virtualized; pre_export needs objects
			// virtualized and EVENT_T virtual columns present; post_export needs objects
			// virtualized and no such columns; revert needs objects virtualized; create_types
			// needs the validation table left by a verify_types run. verify_types has no check.
			// Each failure exits with status 1.
			if (job == JobType.JOB_CREATE) 
			{
				if (objectsVirtualized > 0) 
				{
					Error("INFO: Virtual columns feature already enabled");
					System.exit(1);
				}
			}
			else if (job == JobType.JOB_PRE_EXPORT) 
			{
				if (objectsVirtualized == 0) 
				{
					Error("INFO: Virtual columns feature is not enabled");
					System.exit(1);
				}
				else if (columnsVirtualized == 0) 
				{
					Error("INFO: pre_export has already been applied");
					System.exit(1);
				}
			}
			else if (job == JobType.JOB_POST_EXPORT) 
			{
				if (objectsVirtualized == 0) 
				{
					Error("INFO: Virtual columns feature is not enabled");
					System.exit(1);
				}
				else 
				{
					if (columnsVirtualized > 0) 
					{
						Error("INFO: pre_export must be applied before post_export");
						System.exit(1);	
					}
				}
			}
			else if (job == JobType.JOB_REVERT) 
			{
				if (objectsVirtualized == 0) 
				{
					Error("INFO: Virtual columns feature already disabled");
					System.exit(1);
				}
			}
			else if (job == JobType.JOB_CREATE_TYPES) 
			{
				try
				{
					boolean tableExists = VCOLTaskPersistence.TableExists (VCOLTaskPersistence.validationTable);
					if (!tableExists) 
					{
						Error("INFO: Must run \"pin_virtual_gen -gentasks verify_types -execute\" before this command");
						System.exit(1);
					}
				}
				catch(Exception e)
				{
					Error("ERROR: Exception thrown from VCOLTaskPersistence.TableExists");
					System.exit(1);
				}
			}

			// Usual path is to generate the tasks into taskGenerator
			VCOLTaskGenerator taskGenerator = null;

			try 
			{
				// Create the task generator for the job and generate the tasks.
				if (job == JobType.JOB_CREATE || job == JobType.JOB_REVERT) 
				{
					taskGenerator = new VCOLTaskGeneratorForCreate(job, objectList);
				}
				else if (job == JobType.JOB_PRE_EXPORT || job == JobType.JOB_POST_EXPORT) 
				{
					taskGenerator = new VCOLTaskGeneratorForExport(job,objectList);
				}
				else if (job == JobType.JOB_VERIFY_TYPES || job == JobType.JOB_CREATE_TYPES) 
				{
					taskGenerator = new VCOLTaskGeneratorVerifyTypes(job, objectList);
				}
				else 
				{
					Error("Invalid job type: " + job);
					System.exit(1);			
				}
				Info("INFO: Generating tasks ...");
				// On false, the tool exits before SaveToDB, so the database keeps whatever tasks
				// it already held.
				boolean bGenerate = taskGenerator.GenerateTaskData();
				if(!bGenerate)
				{
					Error("ERROR: GenerateTaskData returned false");
					Error("NOTE: Note that no tasks were saved to database and no tasks were executed");
					System.exit(1);
				}
				taskList = taskGenerator.getTaskList();
				Info("INFO: Task generation complete");
			}
			catch (Exception e) 
			{	
				Error("ERROR: in TaskGenerator" + e);
				System.exit(1);
			}

			Info("INFO: Saving task data to table: " + taskTable);
			boolean saveIt = VCOLTaskPersistence.SaveToDB(taskList);
			if (saveIt)
			{		
				Info("INFO: Tasks successfully written to: " + taskTable);
			}
			else
			{
				Error("ERROR: SaveToDB returned false");
				System.exit(1);			
			}
		}

		// Read previously generated tasks from the task table.
		else if (mode.equals("readtasks")) 
		{
			Info("INFO: Reading task data from table: " + taskTable);

			// infranet.vcol.last_task caps the highest task id read; -1, the default, removes the
			// cap. Reading starts from id 0.
			int lastTask = Integer.valueOf(props.getProperty("infranet.vcol.last_task", "-1"));
			if (lastTask == -1) 
			{
				lastTask = Integer.MAX_VALUE;
			}
			
			taskList = VCOLTaskPersistence.ReadFromDB(0, lastTask);

			// An empty or unreadable task table ends the run with status 1, even without -execute.
			if (taskList == null || taskList.size() == 0) 
			{
				Info("INFO: Table contains no tasks - exiting");
				System.exit(1);
			}
			Info("INFO: Task data successfully read (" + taskList.size() + " tasks read)");
		}

		// Display tasks.
		else if (mode.equals("showtasks") || mode.equals("showtask")) 
		{
			// Reads the inclusive id range from ParseCommandLineArgs; the tasks are only shown,
			// never run.
			taskList = VCOLTaskPersistence.ReadFromDB(minTaskId, maxTaskId);

			for (VCOLTask task : taskList) 
			{
				// See details about the particular task
				task.showTask(true);
			}
			System.exit(0);
		}

		// Rerun tasks from database.
		else if (mode.equals("runtasks") || mode.equals("runtask")) 
		{
			// Execute the selected tasks one by one.
			taskList = VCOLTaskPersistence.ReadFromDB(minTaskId, maxTaskId);
			// runtasks executes the range one task at a time on this thread, without the worker
			// queue or -execute.
			for (VCOLTask task : taskList) 
			{
				Info("Executing task: " + task.taskId);
				task.ExecTask();
			}
			System.exit(0);
		}

		// This is invoked to see the performance information
		else if (mode.equals("showtiminginfo")) 
		{
			// process is never set in this mode, so main returns after the report.
			VCOLTaskPersistence.AnalyzePerformance();
		}
		//By default process is false. 
		if (process) 
		{
			if (taskList == null || taskList.size() == 0) 
			{
				Info("INFO: There are no tasks to execute");
				System.exit(1);
			}

			// If the first task is an already completed consistency check, run it again
			// and stop if it no longer completes. Status 2 is completed, 1 is the reset state.
			VCOLTask t = taskList.get(0);
			// If the rerun throws while status is still 2, the status is reset to 1 so that the
			// check below fails.
			if (t.desc.equals(VCOLConsistencyCheckTask.ConsistencyCheck) && t.status == 2) 
			{
				Info("INFO: Rerunning consistency check");
				try
				{
					t.ExecTask();
				}
				catch(Exception e)
				{
					if (t.status == 2) 
					{
						t.status = 1;
					}
				}

				if (t.status != 2) 
				{
					Error("ERROR: ConsistencyCheck failed");
					System.exit(1);
				}
			}

			// The queue counts the tasks already complete in the list; only the remaining tasks
			// are processed.
			VCOLTaskQueue taskQueue = new VCOLTaskQueue(taskList, workerThreads);
			long tm0 = System.currentTimeMillis();

			if (taskQueue.numInitiallyComplete < taskList.size()) 
			{
				int numTasksNotComplete = taskList.size() - taskQueue.numInitiallyComplete;
				if (taskQueue.numInitiallyComplete > 0) 
				{
					Info("INFO: " + taskQueue.numInitiallyComplete + " tasks have already completed");
				}
				Info("INFO: Processing " + numTasksNotComplete + " tasks");
				taskQueue.ProcessTasks();

				// Elapsed time is truncated to whole seconds, e.g. 125400 ms becomes 125 s and is
				// reported as 2 minutes, 5 seconds.
				long timeTaken = (System.currentTimeMillis() - tm0)/1000;

				long min = timeTaken/60;
				long sec = timeTaken%60;

				Info("INFO: Processing complete. (" + min + " minutes, " + sec + " seconds)");

				// Unfinished tasks only produce a warning; main still returns normally.
				if(taskQueue.getNumUnfinishedTasks() > 0)
				{
					Warning("WARNING: Not all tasks completed: " + taskQueue.getNumUnfinishedTasks() + " remain unfinished");
				}
			}
			else 
			{
				Info("INFO: All tasks have already completed");
			}
		}
	}
}
