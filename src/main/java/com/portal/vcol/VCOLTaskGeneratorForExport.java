package com.portal.vcol;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Generates tasks that drop the virtual _TYPE columns before export (JOB_PRE_EXPORT) and recreate
 * them afterwards (JOB_POST_EXPORT).
 */
public class VCOLTaskGeneratorForExport extends VCOLTaskGenerator
{
  VCOLTaskGeneratorForExport(JobType job, List<String> objectList) throws Exception
  {
    super(job, objectList);
  }
  
  /**
   * Function which generates a list of tasks given a set of input parameters.
   * This function must be called before any tasks can be executed.
   * @return boolean    true generation succeeded, false if error
   * @throws SQLException if unexpected SQL Exception occurs.
   */
  @Override
  public boolean GenerateTaskData() throws Exception
  {
    boolean  isPreExport = (this.job == JobType.JOB_PRE_EXPORT);
    int dependentId;

    //////////////////////////////////////////////////////////
    // Task 0 : return to calling program if unknown job type
    //////////////////////////////////////////////////////////
    if (this.job != JobType.JOB_PRE_EXPORT && this.job != JobType.JOB_POST_EXPORT)
    {
      Vcol.Error("ERROR: Invalid jobType" + this.job);
      return false;
    }

    //////////////////////////////////////////////////////////
    // Task 1 : create maps needed by DML statements
    //////////////////////////////////////////////////////////
    if (!this.GenerateObjectMaps())
    {
      Vcol.Error("GenerateObjectMaps returned false - aborting task generation");
      return false;
    }

    //////////////////////////////////////////////////////////
    // Task 2 : associate tables with type columns
    //////////////////////////////////////////////////////////
    this.GenerateTableToListOfColumnsMap();
    
    //////////////////////////////////////////////////////////
    // Task 3 : Ensure tables are in valid state
    //////////////////////////////////////////////////////////
    Set<String> tableSet = this.tableToColListMap.keySet();
    
    for (String tableName : tableSet)
    {
      List<String>  colList = this.tableToColListMap.get(tableName);
      // Validation also fills tableToCustColListMap, which GeneratePostExportTasks reads, so it
      // must run before task generation.
      boolean valid = Validate(tableName, colList, isPreExport);
      
      if (!valid)
      {
        Vcol.Error("ERROR: Validation failed for table: " + tableName);
        return false;
      }
    }

    //////////////////////////////////////////////////////////
    // Task 4 .. n  : Iterate over table objects
    //////////////////////////////////////////////////////////
    
    // All table tasks share the group id present before the loop
    dependentId = groupId;
    
    // After construction groupId is 1, the group of the consistency check, so every table task
    // depends on that value. No data dictionary task is added for export.
    for (String tableName : tableSet)
    {
    	List<String>  colList = this.tableToColListMap.get(tableName);
      
    	if (isPreExport)
    	{
    		GeneratePreExportTasks(tableName, colList, dependentId, 10);
    	}
    	else
    	{
    		GeneratePostExportTasks(tableName, colList, dependentId, 10);
    	}
    }

    return true;
  }
  

  /**
   * Only the virtual _TYPE columns are dropped; _TYPE_ID and _TYPE_NAME stay so the post-export
   * job can rebuild from them.
   */
  private void GeneratePreExportTasks(String tableName, List<String>  colNames, int dependentId, int priority)
  {
    //////////////////////////////////////////////////////////
    // Drop virtual _TYPE Columns
    //////////////////////////////////////////////////////////
    String typeColNames[] = new String[colNames.size()];    
    for (int i = 0; i < typeColNames.length; ++i)
    {
      typeColNames[i] = colNames.get(i) + "_TYPE";
    }
    
    // Create task
    GenerateDropColsTask(dependentId, 50, tableName, typeColNames);
    
    // This group (collection of tasks) now complete
    groupId++;     
  }
  
  /**
   * Recreates every virtual _TYPE column of a table in one task. Columns marked custom during
   * validation have no _TYPE_NAME to read.
   */
  private void GeneratePostExportTasks(String tableName, List<String>  colNames, int dependentId, int priority)
  {
    List<String> customColumns = this.tableToCustColListMap.get(tableName);
    Set<String>  customSet = new HashSet<String>();    	
    String typeColNames[] = new String[colNames.size()];    
    String typeColTypes[] = new String[colNames.size()];
    int i;
    
    if (customColumns != null)
    {
    	i = 0;
    	
    	while (i < customColumns.size())
    	{
    		customSet.add(customColumns.get(i));
    		i++;
    	}
    }
    
    for (i = 0; i < typeColNames.length; ++i)
    {
      String colName = colNames.get(i) + "_TYPE";      

      typeColNames[i] = colName;
      
      // Custom columns are derived from the _ID column only
      if (customSet.contains(colName) )
      {
        typeColTypes[i] = "varchar2(255) generated always as ( substrb(pin_virtual_columns.get_object_name(" +
        colName + "_ID), 0, 255)) VIRTUAL";
      }
      else
      {                     
        // For root A this reads A_TYPE_ID and A_TYPE_NAME, the same expression GenerateCreateTasks
        // uses.
        typeColTypes[i] = "varchar2(255) generated always as ( substrb(pin_virtual_columns.get_object_name(" +
          colName + "_ID, " + colName + "_NAME" + "), 0, 255)) VIRTUAL";
      }
    }
    
    // Generate task 
    GenerateAddColsTask(dependentId, 50, tableName, typeColNames, typeColTypes);
    
    // This group (collection of tasks) now complete
    groupId++;
  }
     
  /**
   * This function ensures that the caller has the correct schema and is necessary for 
   * virtualization of the table.
   * @param tableName   name of database table which needs validation
   * @param colList     columns for the specified table
   * @return true if validation was successful, false otherwise
   * @throws SQLException
   */
  private boolean Validate(String tableName, List<String>  colList, boolean isPreExport) throws Exception
  {
    PreparedStatement statement = mConnection.prepareStatement("SELECT count(*) FROM user_tab_columns where table_name = ? and column_name = ?");

    ResultSet rs;
    Iterator<String> it = colList.iterator();
    
    while (it.hasNext())
    {
      String colName =  it.next();
      
      // DB, ID0, REV, TYPE_ID and TYPE_NAME columns must be present,
      // Pre-Export tasks rely on _TYPE columns being present
      // Post-Export tasks rely on _TYPE columns not being present
      String suffix[] = { "_DB",  "_ID0" , "_TYPE", "_REV" , "_TYPE_ID", "_TYPE_NAME" };
      // For root R, R_TYPE must exist before export and must be absent after it; the other five
      // must always exist.
      int    value[]  = {  1   ,    1    , isPreExport ? 1:0  ,    1     ,    1       ,     1  };
      

      for (int i = 0; i < suffix.length; i++)
      {
        statement.setString(1, tableName);
        statement.setString(2, colName + suffix[i]);
        rs = statement.executeQuery();
        
        while (rs.next())
        {
          if (rs.getInt(1) != value[i])
          {
            // A mismatching _TYPE_NAME column marks the _TYPE column as custom
            // instead of failing the validation.
            if (suffix[i].equals("_TYPE_NAME"))
            {
              // Record the custom _TYPE column
              List<String>  customCols = this.tableToCustColListMap.get(tableName);
              
              if (customCols == null)
              {
                customCols = new ArrayList<String>();
                tableToCustColListMap.put(tableName, customCols);
              }
              
              // The expected count is always 1, so a mismatch means _TYPE_NAME is absent. The
              // _TYPE name, not _TYPE_NAME, is recorded, matching the lookup in
              // GeneratePostExportTasks.
              customCols.add(colName + "_TYPE");
              continue;
            }
            
            Vcol.Error("ERROR: Validation failed for table: " + tableName);
            
            if (value[i] == 0)
            {
                Vcol.Error(" - Found column: " + colName + suffix[i] + " which was not expected");
            }
            else
            {
              Vcol.Error(" - Expected column: " + colName + suffix[i] + " but this column was not found");
            }
              
            statement.close();
            return false;
          }
        }
        
        rs.close();
      } 
    }
    statement.close();
    
    // On pre-export, the _TYPE columns of the table must match its virtual columns exactly
    if (isPreExport)
    {
    	// Both directions are checked: every mapped _TYPE column must be in this set, and every
    	// column in it must be a mapped _TYPE column.
    	Set<String> vcolCols = VCOLTaskPersistence.GetSetOfVirtualColumns(tableName);
    	Set<String> colCheck = new HashSet<String>();
    	Iterator<String> iter = colList.iterator();
    	
    	while (iter.hasNext())
    	{
    		String tmpCol = iter.next() + "_TYPE";
    		
    		if (vcolCols.contains(tmpCol) == false)
    		{
    			Vcol.Error("Validation failed on table " + tableName + ". The column " + tmpCol + " is not a virtual column");
    			return false;
    		}
    		
    		colCheck.add(tmpCol);
    	}
    	
    	// Every virtual column of the table must belong to one of the mapped objects
    	iter = vcolCols.iterator();
    	
    	while (iter.hasNext())
    	{
    		String tmpCol = iter.next();
    		
    		if (colCheck.contains(tmpCol) == false)
    		{
         Vcol.Error("Validation failed on table " + tableName + ". The column " + tmpCol + " is virtual but was not associated with a virtualized object");
         return false;
    		}
    	}
    }
    
    return true;
  } 
}
