/*
 * Builds the task list for a job that either verifies the _TYPE companion column of every listed
 * column or updates the data dictionary for them. GenerateTaskData first runs the inherited map
 * builders. It then uses the Oracle user_tab_columns view to check that each column has exactly
 * one matching _TYPE column, and only after that adds tasks to taskList. For verification it
 * recreates the validation table and adds one task per table, partition and column, then one
 * database-wide task that depends on their group number. For creation it adds a single task
 * flagged to update the data dictionary.
 */
package com.portal.vcol;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/*********************************************************************
 * Task generator for validating existing virtual columns and to
 * generate duplicate virtual columns for _TYPE
 *
 *
 *********************************************************************/
public class VCOLTaskGeneratorVerifyTypes  extends VCOLTaskGenerator
{
   	VCOLTaskGeneratorVerifyTypes( JobType job, List<String> tableNames) throws Exception
	{
		super(job, tableNames);
   	}

   	/**
   	 * Returns false, after logging, on a wrong job type, a failed object map build or a failed
   	 * column check; SQL errors raised by the check are thrown to the caller instead.
   	 */
   	@Override
   	public boolean GenerateTaskData() throws Exception
    {
	    // 1. Check input parms
	    //
	    if ( job != JobType.JOB_VERIFY_TYPES && job != JobType.JOB_CREATE_TYPES )
	    {
		    Vcol.Error("ERROR: Invalid jobType"  + job);
		    return false;
	    }


	    // 2. generate object data
        //
        if ( !GenerateObjectMaps() )
        {
        	Vcol.Error("GenerateObjectMaps returned false - aborting task generation");
        	return false;
        }
        // Runs before any use of tableToColListMap and tableToPartitionListMap in the steps below.
        GenerateTableToListOfColumnsMap();
        GenerateTableToPartitionListMap();


	    // 3) Check that object data are OK
	    //
	    for ( String tableN : tableToColListMap.keySet() )
	    {
            // Every table is checked before any task is added, so one missing _TYPE column stops
            // the job with no tasks added.
            if ( ! Validate(tableN, tableToColListMap.get(tableN), job) )
            {
         	    Vcol.Error("ERROR: Validation failed for table: " + tableN);
         	    return false;
            }
        }


	    // 4) Generate validation tasks
	    //
        if ( job == JobType.JOB_VERIFY_TYPES )
        {
    	    // Generate tasks
		    GenerateValidationTasks();

		    // Example: with groupId 0 the column tasks get group 1; after this increment the
		    // database task depends on 1, is placed in group 2, and groupId ends at 2.
		    groupId++;

		    // Validate database
	        GenerateValidationTask(groupId, null, null, null, false);
	        groupId++;
        }
        else if ( job == JobType.JOB_CREATE_TYPES )
        {
    	    // Single task that updates the DD
	        GenerateValidationTask(groupId, null, null, null, true);
	        groupId++;
        }


	    return true;
    }



    /*************************************************************
     *  generate validation tasks
	 *
     *************************************************************/
    private void GenerateValidationTasks() throws SQLException
    {
	    // create validation table
	    if ( ! VCOLTaskPersistence.createValidationTable() )
		    throw new RuntimeException("Failed to create validation table");


	    // A null partition list marks an unpartitioned table, giving one task per column;
	    // otherwise there is one task per column per partition, so 3 columns over 2 partitions
	    // give 6 tasks.
	    for ( String tableN : tableToColListMap.keySet() )
	    {
		    List<String> colL 	      = tableToColListMap.get(tableN);
		    List<String> partitionL   = tableToPartitionListMap.get(tableN);

            if ( partitionL == null )
            {
            	// Table is not partitioned
            	//
            	GenerateValidationTasks(tableN, null, colL);
            }
            else
            {
            	// Table is partitioned
            	//
				for ( String partN : partitionL )
				{
		            GenerateValidationTasks(tableN, partN, colL);
				}
	        }
        }

    }


    /*************************************************************
     *  generate validation tasks for a column list
	 *
     *************************************************************/
    private void GenerateValidationTasks(String tableN, String partN, List<String> colL)
    {
	    // Depend 0 gives these tasks no dependency list; each task checks the column name with
	    // _TYPE appended.
	    for ( String colN : colL )
	    {
            // verify _TYPE
            GenerateValidationTask(0, tableN, partN, colN + "_TYPE", false);
        }
    }


    /*************************************************************
     *  generate single validation task
	 *
     *************************************************************/
    private void GenerateValidationTask(int depend, String tableN, String partN, String colN, boolean updateDD)
    {
	    int priority    = 10;
	    int[] dependL   = null;

	    // Only a positive depend value becomes a one-element dependency array; zero or a negative
	    // value leaves it null.
	    if ( depend > 0 )
	    {
		    dependL = new int[1];
		    dependL[0] = depend;
	    }


	    // taskId is pre-incremented, so each new task takes the next number, and the task is
	    // placed in group groupId + 1 rather than groupId itself.
	    VCOLValidationTask vt = new VCOLValidationTask(++taskId, 1+groupId, priority, dependL, tableN, partN, colN);
	    if ( updateDD )
	    	vt.updateDD();
	    taskList.add(vt);
    }


    /*************************************************************
     * Check that the expected _TYPE column exists for each column
	 *
     *************************************************************/
    private boolean Validate(String tableN, List<String> colL, JobType jobType) throws SQLException
    {
        // One statement is prepared once and rebound for every column; it counts dictionary rows
        // whose table and column names match exactly.
        PreparedStatement pstmt = mConnection.prepareStatement("SELECT count(*) FROM user_tab_columns where table_name = ? and column_name = ?");

  	    for ( String colN : colL )
        {
      	    // colSuffixL and expectedN are parallel arrays indexed by colId: each suffix is paired
      	    // with the row count it must produce, here one _TYPE column.
      	    String[] colSuffixL = { "_TYPE" };
      	    int [] expectedN    = { 1 };

      	    int colId = 0;
     	    for ( String colSuffix : colSuffixL )
     	    {
         	    pstmt.setString(1, tableN);
         	    pstmt.setString(2, colN + colSuffix);
         	    ResultSet rs = pstmt.executeQuery();
         	    while ( rs.next() )
         	    {
             	    if ( rs.getInt(1) != expectedN[colId] )
             	    {
                 	    Vcol.Error("ERROR: Validation failed for table: " + tableN );
                 	    if ( expectedN[colId] == 0 )
                 		    Vcol.Error(" - Found column: " + colN + colSuffix + " which was not expected");
                 	    else
                 		    Vcol.Error(" - Expected column: " + colN + colSuffix + " but this column was not found");

                 	    pstmt.close();
                 	    return false;
             	    }
         	    }
         	    rs.close();
         	    colId++;
     	    }

        }


	    pstmt.close();

	    return true;
    }



}
