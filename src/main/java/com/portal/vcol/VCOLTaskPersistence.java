/*
 * Stores and reads the generated task list in an Oracle table, one row per task holding its
 * status, stage, timing and the task itself as a Java-serialized blob, and offers related checks.
 * All methods are static and each takes its connection from VCOLDatabase.getConnection. The task
 * and validation table names are read once from configuration when the class is initialized.
 * SaveToDB rebuilds the task table from scratch, ReadFromDB and ReadTaskFromDB deserialize rows
 * back, NoneStartedOrAllPassed inspects status values before a rerun, and AnalyzePerformance turns
 * the timing columns of completed tasks into a report. TableExists is the shared guard that the
 * table-handling methods call first.
 */
package com.portal.vcol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Properties;
import java.util.Set;

/*********************************************************************
*
* VCOLTaskPersistence - Read or save task list from / to DB.
*
**********************************************************************/

public class VCOLTaskPersistence
{
		
	public static String taskTable       = null;
    public static String validationTable = null;
    
    
    /**
     * Both names are uppercased because TableExists compares them exactly against user_tables,
     * where Oracle stores unquoted table names in upper case.
     */
    static 
	{
		// Table names
		Properties props = VCOLConfig.getConfig();
		taskTable 		= props.getProperty("infranet.vcol.taskTable", "vcolTasks_t").toUpperCase();
		validationTable = props.getProperty("infranet.vcol.validationTable", "vcolValidation_t").toUpperCase();
	}
	

	
	/**
	 * An instance is needed only as the enclosing object for the inner classes created in
	 * AnalyzePerformance.
	 */
	public VCOLTaskPersistence()
	{
	}
	
	 
	 
    
    
    /**************************************************************
     * 
     * Create validation table (drop if existing)
     * 
     **************************************************************/
    static public boolean createValidationTable()
    {
    	// Returns false only when getting the connection or creating the table fails; a failed
    	// drop is logged as a warning and the create is still attempted.
    	try
    	{
	        Connection conn = VCOLDatabase.getConnection();

	        // Remove if existing
	        //
	        if ( TableExists(validationTable) )
	        {
		        try
		        {
		        	// Table names cannot be bound as statement parameters, so the configured name
		        	// is concatenated into the DDL.
		        	String query = "drop table " + validationTable;
		            PreparedStatement pstmt = conn.prepareStatement(query);
		            pstmt.executeUpdate();
		            pstmt.close();
		        }
		        catch (Exception ex)
		        {
		        	Vcol.Warning("WARNING: drop table threw exception for: " + validationTable + " - will try to recreate table anyway");
		        }
	        }
	        
	        
	        // Re-create
	        //
        	String query = "create table " + validationTable + " (tableN varchar2(255), partitionN varchar2(255), columnN varchar2(255), objectN varchar2(255))";
            PreparedStatement pstmt = conn.prepareStatement(query);
            pstmt.executeUpdate();
            pstmt.close();

        	
    		return true;
        }
    	catch (Exception ex)
    	{
			Vcol.Error("Exception in createValidationTable: " + ex);
			return false;
        }
    }
    
    
    
	/**************************************************************
	 * 
	 * Save task list to DB, including all serialized tasks
	 * 
	 **************************************************************/
    static public boolean SaveToDB(List<VCOLTask> taskL)
    {
        // Drops and recreates the task table, so every earlier task row and its status are lost
        // before the new list is written.
        try
        {
	        Connection conn = VCOLDatabase.getConnection();

	        // Remove if existing
	        //
	        try
	        {
		        if ( TableExists(taskTable) )
		        {
		        	String query = "drop table " + taskTable;
		            PreparedStatement pstmt = conn.prepareStatement(query);
		            pstmt.executeUpdate();
		            pstmt.close();
		        }
	        }
	        catch (Exception ex)
	        {
	        	Vcol.Warning("WARNING: drop table threw exception for: " + taskTable + " - will try to recreate table anyway");
	        }
	        
	        // Re-create
	        //
        	String query = "create table " + taskTable + " ( " +
        			"TASKID int NOT NULL PRIMARY KEY, " +
        			"STATUS int, " +
        			"STAGE int, " +
        			"THREAD_ID int, " +
        			"START_TIME NUMBER(38,0), " +
        			"END_TIME NUMBER(38,0), " +
        			"DESCR VARCHAR2(1023), " +
        			"TASK BLOB)";
            PreparedStatement pstmt = conn.prepareStatement(query);
            pstmt.executeUpdate();
            pstmt.close();

            
            // insert data into table
            //
        	Iterator<VCOLTask> it = taskL.iterator();

            // Every row starts with STATUS 0, which NoneStartedOrAllPassed treats as not started;
            // THREAD_ID and the time columns stay null.
            query = "insert into " + taskTable + " (TASKID, STATUS, STAGE, DESCR, TASK) VALUES (?, 0, 0, ?, ?)";
            pstmt = conn.prepareStatement(query);
    	    while( it.hasNext() )
    	    {
        	    VCOLTask task = it.next();
        	    pstmt.setInt(1, task.taskId);
        	    pstmt.setString(2, task.desc);

        	    // Each task is written with Java serialization into a fresh byte array; a task
        	    // that is not serializable throws here, and the whole save returns false before
        	    // the batch is executed.
        	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	    ObjectOutputStream oos = new ObjectOutputStream(baos);
        	    oos.writeObject(task);
        	    byte[] b1 = baos.toByteArray();
        	    pstmt.setBinaryStream(3, new ByteArrayInputStream(b1), b1.length);

        	    pstmt.addBatch();
    	    }

            // All inserts are sent together and made permanent only by the commit below.
            pstmt.executeBatch();
            pstmt.close();

            conn.commit();
        }
    	catch (Exception ex)
    	{
			Vcol.Error("Exception in SaveToDB: " + ex);
			return false;
        }

        return true;
    }
    

    /**************************************************************
     * 
     * Read list of tasks from DB
     * 
     **************************************************************/
    static public List<VCOLTask> ReadFromDB(int minTask, int maxTask)
    {
        // Returns the tasks whose ids fall in the inclusive range minTask..maxTask, in id order,
        // or an empty list when the table is missing.
        List<VCOLTask> taskL = new ArrayList<VCOLTask>();
		
		try
		{
	        Connection conn = VCOLDatabase.getConnection();

	        // Check if taskTable is present
	        if ( !TableExists(taskTable) )
	        {
		        Vcol.Info("INFO: Task table does not exist (" + taskTable + ")");
		        return taskL;
	        }
	        
	        
	        // Get tasks from DB
	        //
	        String sql = "select TASKID, STATUS, STAGE, TASK from " + taskTable + " where TASKID >= " + minTask + " and TASKID <= " + maxTask + " order by TASKID";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    // Driver fetch hint of 200 rows per round trip.
		    pstmt.setFetchSize(200);
		    ResultSet rs = pstmt.executeQuery();
		    while( rs.next() )
		    {
		        int taskId        = rs.getInt(1);
		        int taskStatus    = rs.getInt(2);
		        int taskStage     = rs.getInt(3);
	               
		        InputStream is = rs.getBinaryStream(4);
		        ObjectInputStream ois = new ObjectInputStream(is);
		        Object o = ois.readObject();
		        
		        // Rows whose blob does not deserialize to a VCOLTask are skipped without a
		        // message.
		        if ( o instanceof VCOLTask )
		        {
			        VCOLTask task = (VCOLTask)o;
			        // The assert is checked only when assertions are enabled; otherwise a
			        // mismatched id goes unnoticed.
			        assert ( taskId == task.taskId);
			        // Status and stage come from the table columns, replacing whatever values were
			        // serialized with the task at save time.
			        task.status = taskStatus;
			        task.stage = taskStage;
			        taskL.add(task);
		        }
		    }
		    pstmt.close();

		    return taskL;

        }
    	catch (Exception ex)
    	{
			Vcol.Error("Exception in readFromDB: " + ex);
			// If the failure comes before any task was read, the empty list is returned, otherwise
			// null, so a partly read list is never returned. Example: an exception on the first
			// row gives an empty list, and one on the fifth row gives null.
			return ( taskL.size() == 0 ? taskL : null );
        }
    }
    
    
    
    /**************************************************************
     * 
     * Read single task from DB
     * 
     **************************************************************/
    static public VCOLTask ReadTaskFromDB(int taskId)
    {
		// Returns the task stored under taskId, or null when the table is missing, no row holds a
		// VCOLTask, or any exception occurs; TASKID is the primary key, so at most one row
		// matches.
		try
		{
	        Connection conn = VCOLDatabase.getConnection();

	        // Check if taskTable is present
	        if ( !TableExists(taskTable) )
	        {
		        Vcol.Info("INFO: Task table does not exist (" + taskTable + ")");
		        return null;
	        }
	        
	        
	        // Get single task from DB
	        //
	        String sql = "select TASK from " + taskTable + " where TASKID = " + taskId;
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    ResultSet rs = pstmt.executeQuery();

		    // return the first row holding a task
		    //
		    while ( rs.next() )
		    {
               
		        InputStream is = rs.getBinaryStream(1);
		        ObjectInputStream ois = new ObjectInputStream(is);
		        Object o = ois.readObject();
		        
		        if ( o instanceof VCOLTask )
		        {
		            VCOLTask task = (VCOLTask)o;
		            pstmt.close();
			        return task;
		        }
		    }
		    
		    pstmt.close();
		    return null;
        }
    	catch (Exception ex)
    	{
			Vcol.Error("Exception in ReadTaskFromDB: " + ex);
			return null;
        }
    }
    
    


    
    
    /**************************************************************
     * 
     * Check either that all tasks have previously completed successful runs,
     * or that they've not been started/locked.
     * For this purpose tasks in any other state are regarded as locked.
     *
     * Return true if all successful or none started, else false
     * 
     **************************************************************/
    static public boolean NoneStartedOrAllPassed()
    {
		// Accepts only a table whose rows are all status 0 (not started) or all status 2
		// (completed); a missing or empty table also passes. Example: statuses 2, 2, 0 fail at the
		// third row because two completed rows were already seen.
		try
		{
	        Connection conn = VCOLDatabase.getConnection();

	        // Check if taskTable is present
	        if ( !TableExists(taskTable) )
	        {
		        return true;
	        }
	        
	        
	        // Get status of all tasks from DB
	        //
	        String sql = "select TASKID, STATUS from " + taskTable + " order by TASKID";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    ResultSet rs = pstmt.executeQuery();

		    // handle all rows
		    //
	    	int numNotStarted = 0;
	    	int numCompleted  = 0;
		    while ( rs.next() )
		    {
		        int status = rs.getInt(2);

                if ( status == 0 ) // not started
                {
		        	numNotStarted++;
		        	// Together with the check in the completed branch, any mix of 0 and 2 fails,
		        	// whichever value appears first.
		        	if ( numCompleted > 0 )
		        	{
		    			Vcol.Error("ERROR: previous run left in inconsistent state as recorded in table " + taskTable);
		    			pstmt.close();
		        		return false;
		        	}
                }
                else if ( status == 2 ) // completed
                {
		        	numCompleted++;
		        	if ( numNotStarted > 0 )
		        	{
		    			Vcol.Error("ERROR: previous run left in inconsistent state as recorded in table " + taskTable);
		    			pstmt.close();
		        		return false;
		        	}
                }
                else
                {
	    			// Any status other than 0 or 2 fails at once, whatever came before.
	    			Vcol.Error("ERROR: previous run left in inconsistent state as recorded in table " + taskTable);
	    			pstmt.close();
	        		return false;
                }
		    }
		    pstmt.close();

		    return true;
        }
    	catch (Exception ex)
    	{
			Vcol.Error("Exception in readFromDB: " + ex);
			return false;
        }
    }
    

    
    

    
    /**************************************************************
     * 
     * Get number of objects from DD_OBJECTS_T that are virtualized
     * 
     **************************************************************/
    static public int GetNumObjectsVirtualized() throws Exception
    {
    	// count(*) yields one row, so the loop adds that single count to zero; SQL errors
    	// propagate to the caller.
    	Connection conn  = VCOLDatabase.getConnection();

    	int numObj = 0;
    	String sql = "select count(*) from dd_objects_t where virtual_flag = 1";
    	PreparedStatement pstmt = conn.prepareStatement(sql);
    	ResultSet rs = pstmt.executeQuery();
    	while ( rs.next() )
    	{
        	numObj = numObj + rs.getInt(1);
    	}
        rs.close();
    	pstmt.close();
    	
    	return numObj;
    }
        
    
    
    /**************************************************************
     * 
     * Get set of columns defined as virtual columns for given table
     * 
     **************************************************************/
    static public Set<String> GetSetOfVirtualColumns(String tableN) throws Exception
    {
    	Connection conn  = VCOLDatabase.getConnection();

    	Set<String> virtualColS = new HashSet<String>();

    	// Returns the names of tableN's columns marked virtual in the dictionary, in no particular
    	// order; the table name must match the dictionary spelling exactly.
    	String sql = "select column_name from user_tab_cols where table_name = ? and virtual_column = 'YES'";
    	PreparedStatement pstmt = conn.prepareStatement(sql);
    	pstmt.setString(1, tableN);
    	ResultSet rs = pstmt.executeQuery();
    	while ( rs.next() )
    	{
    		virtualColS.add(rs.getString(1));
    	}
        rs.close();
    	pstmt.close();
    	
    	return virtualColS;
    }
    
    
    

    /**************************************************************
     * 
     * Analyze time spent running the tasks
     * 
     **************************************************************/
    static public void AnalyzePerformance()
    {
        // Reads every task row and counts those not completed. For completed ones (status 2) it
        // takes elapsed time as END_TIME minus START_TIME, treated as milliseconds by the
        // divisions below. It sums elapsed time per thread, tracks the earliest start and latest
        // end, and keeps all completed tasks in a queue ordered longest first. Any exception is
        // logged and the method returns without further output.
        try
        {
        	// Used for priority queue sorted on execution time (highest first)
        	VCOLTaskPersistence obj = new VCOLTaskPersistence();
        	// VCOLTaskTimeComparator and VCOLTaskTime are inner classes, so they need an enclosing
        	// instance, which obj provides.
        	VCOLTaskTimeComparator comparator = obj.new VCOLTaskTimeComparator();
        	PriorityQueue<VCOLTaskTime> priorityQueue = new PriorityQueue<VCOLTaskTime>(10, comparator);

	    	int numNonCompleteTasks = 0;
        	int numCompletedTasks   = 0;
        	
        	Map<Long, Long> timeMap = new HashMap<Long, Long>();
        	// Sentinels: the first completed row's start and end always replace these.
        	Long globalStartTime  = Long.MAX_VALUE;
        	Long globalEndTime = Long.MIN_VALUE;
        	
	        Connection conn = VCOLDatabase.getConnection();

	        // Check if taskTable is present
	        if ( !TableExists(taskTable) )
	        {
		        Vcol.Info("INFO: The table " + taskTable + " does not exist");
		        return;
	        }
	        
	        
	        String sql = "select TASKID, STATUS, THREAD_ID, START_TIME, END_TIME from " + 
	                     taskTable + " order by TASKID";
		    PreparedStatement pstmt = conn.prepareStatement(sql);
		    ResultSet rs = pstmt.executeQuery();
		    while( rs.next() )
		    {
		        int taskId       = rs.getInt(1);
		        int status       = rs.getInt(2);
		        
		        // only completed tasks are measured
		        if ( status != 2 )
		        {
		        	numNonCompleteTasks++;
		        	continue;
		        }
		        ++numCompletedTasks;

		        long threadId = rs.getLong(3);
		        long startTime = rs.getLong(4);
		        long endTime   = rs.getLong(5);
		        long elapsed   = endTime - startTime;

		        // save elapsed time in time map
		        if ( !timeMap.containsKey(threadId) )
		        {
		        	timeMap.put(threadId, elapsed);
		        }
		        else
		        {
		        	// Example: thread 3 running tasks of 2000 ms and 5000 ms ends with 7000 ms in
		        	// the map.
		        	timeMap.put(threadId, (elapsed + timeMap.get(threadId)));
		        }

		        // update global start / end time
		        if ( startTime < globalStartTime )
		        	globalStartTime = startTime;
		        if ( endTime > globalEndTime )
		        	globalEndTime = endTime;

		        
		        // update priorityQueue
		        VCOLTaskTime vt = obj.new VCOLTaskTime(elapsed, taskId);
		        priorityQueue.add(vt);
		    }
		    pstmt.close();
		    
		    // Wall-clock span from the earliest start to the latest end among completed tasks; a
		    // non-positive span ends the report silently.
		    long elapsedTime = globalEndTime - globalStartTime;
		    if ( elapsedTime <= 0 )
		    	return;
		    
		    
		    // Example: a span of 125000 ms gives 125 seconds, shown as 2 minutes, 5 seconds.
		    long totalSeconds = elapsedTime / 1000;
            long minutes = totalSeconds / 60;
            long seconds = totalSeconds % 60;

		    
            if ( numNonCompleteTasks > 0 )
	            Vcol.Info("INFO: numNonCompleteTasks = " + numNonCompleteTasks );
            
            Vcol.Info("Number of tasks completed: " + numCompletedTasks);
            
            Vcol.Info("Time spent: " + minutes + " minutes, " + seconds + " seconds" );

            
            // print time spend pr thread
	        Set<Long> keys = timeMap.keySet();
	        Iterator<Long> it = keys.iterator();
	        while ( it.hasNext() )
	        {
	        	long key = it.next();
	        	Long e = timeMap.get(key);
	    	    long tmp_seconds = e / 1000;
	            long tmp_minutes = tmp_seconds / 60;
	            tmp_seconds -= ( 60 * tmp_minutes);
	        		 
	            long millis = e.longValue();
	            // Percent of the overall span, rounded to nearest by adding half the divisor
	            // before integer division. Example: 7100 ms of a 20000 ms span gives (710000 +
	            // 10000) / 20000 = 36, where plain division of 35.5 would truncate to 35.
	            long percent = (100*millis+elapsedTime/2)/elapsedTime;
	        	 
	        	Vcol.Info("Time spend in thread " + key + ": " + 
	        	        tmp_minutes + " minutes, " +
	        	        tmp_seconds + " seconds (" + percent + "%)");
	        	
	        }
        	
	        
	        // Print tasks sorted by execution time (highest first)
	        //
	        int numTasksToReport = 10;
	        // At most ten tasks are printed, and fewer when fewer tasks completed.
	        if ( priorityQueue.size() < numTasksToReport )
	        	numTasksToReport = priorityQueue.size();
	        
	        Vcol.Info("");
	        Vcol.Info("Longest running tasks");
	        for( int i = 0 ; i < numTasksToReport ; i++ )
	        {
	        	// poll removes the head, which the comparator makes the longest remaining task.
	        	VCOLTaskTime vt = priorityQueue.poll();
	        	long tmp_seconds = vt.time / 1000;
	            long tmp_minutes = tmp_seconds / 60;
	            tmp_seconds -= ( 60 * tmp_minutes);
	    		Vcol.Info("TaskId: " +  vt.taskId + ", " + "time spent: " + 
		            tmp_minutes + " minutes, " +
		            tmp_seconds + " seconds ");
	        }
        }
		catch (Exception ex)
		{
			Vcol.Error("Exception in AnalyzePerformance: " + ex);
			return;
		}
    }


    /**
     * Orders the longest time first; the sign of the long difference is returned as 1 or -1 rather
     * than cast to int, which could overflow. Ties fall back to ascending taskId, so two 4000 ms
     * tasks with ids 7 and 3 come out as 3, then 7.
     */
    private class VCOLTaskTimeComparator implements Comparator<VCOLTaskTime>
    {
    	@Override
    	public int compare(VCOLTaskTime vt1, VCOLTaskTime vt2)
    	{
    		// Sort on execution time in descending order (longest time first)
    		long diff = vt2.time-vt1.time;
    		if ( diff != 0 )
    		{
    			return ( diff > 0 ? 1 : -1 );
    		}
    		
    		// Equal execution time is sorted on TaskId in ascending order
    		return vt1.taskId - vt2.taskId;
    		
       }
    }
   
    
    /**
     * Pairs a task's elapsed time with its id for the priority queue.
     */
    private class VCOLTaskTime
    {
    	private long time;
    	private int  taskId;
    	
    	VCOLTaskTime(long t, int id)
    	{
    		time = t;
    		taskId = id;
    	}
    }
    
    
    
    /**************************************************************
     * 
     * Check that table (or validation table) exists
     * 
     **************************************************************/
    public static boolean TableExists(String tableName) throws Exception
    {
    	// Counts user_tables rows with the exact, case-sensitive name and returns true when at
    	// least one exists. It also returns true when no row comes back or an exception is logged,
    	// so callers then behave as if the table were present.
    	try
    	{
	    	// determine if table exists
	    	String sql = "select count(*) from user_tables where table_name = ?";
	    	PreparedStatement pstmt = VCOLDatabase.getConnection().prepareStatement(sql);
	    	pstmt.setString(1, tableName);
	    	ResultSet rs = pstmt.executeQuery();
	        while ( rs.next() )
	        {
	        	int count = rs.getInt(1);
	    	    pstmt.close();

	    	    return count > 0;
	        }

    	    pstmt.close();
	        return true;
    	}
    	catch (Exception ex)
    	{
			Vcol.Error("Exception in TableExists: " + ex);
	        return true;
    	}
    }
    
}
