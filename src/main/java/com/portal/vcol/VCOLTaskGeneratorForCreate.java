package com.portal.vcol;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Generates tasks that turn _TYPE columns into virtual columns for JOB_CREATE, or back into
 * ordinary columns for JOB_REVERT.
 */
public class VCOLTaskGeneratorForCreate extends VCOLTaskGenerator
{

  VCOLTaskGeneratorForCreate(JobType job, List<String> objectList) throws Exception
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
    boolean  isCreate = (this.job == JobType.JOB_CREATE);

    //////////////////////////////////////////////////////////
    // Task 0 : return to calling program if unknown job type
    //////////////////////////////////////////////////////////
    if (this.job != JobType.JOB_CREATE && this.job != JobType.JOB_REVERT)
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
    // Task 3 : If revert task, then derive partitions
    //////////////////////////////////////////////////////////
    if (!isCreate)
    {
      // Only revert reads partitions; on create the partition map stays empty.
      this.GenerateTableToPartitionListMap();
    }
        
    //////////////////////////////////////////////////////////
    // Task 4 : Ensure that the tables have the expected columns
    //////////////////////////////////////////////////////////
    Set<String> tableSet = this.tableToColListMap.keySet();
    
    // Every table is validated before any table task exists, so a failure leaves only the
    // consistency check and returns false. On revert, validation also fills tableToCustColListMap,
    // which GenerateRevertTasks reads.
    for (String tableName : tableSet)
    {
      List<String> colList = this.tableToColListMap.get(tableName);
      
      boolean valid = Validate(tableName, colList, isCreate);
      
      if (!valid)
      {
        Vcol.Error("ERROR: Validation failed for table: " + tableName);
        return false;
      }
    }
    
    //////////////////////////////////////////////////////////
    // Task 5 : Update the DD Objects
    //////////////////////////////////////////////////////////
    
    this.GenerateDataDictionaryUpdateTask(isCreate, this.groupId);
    // With groupId 1 after construction, the update task lands in group 2 and this value becomes
    // 2, the dependency handed to every table below.
    int groupId = ++this.groupId;               // All tasks needed to allow job to proceed
    
    //////////////////////////////////////////////////////////
    // Task 6 .. n  : Iterate over table objects
    //////////////////////////////////////////////////////////
    for (String tableName : tableSet)
    {
      // All tasks must rely on the updating of the DD table in order to alter physical tables
      int dependentId = groupId; 
      
      List<String>  colList = this.tableToColListMap.get(tableName);
      
      if (isCreate)
      {
        GenerateCreateTasks(tableName, colList,  dependentId, 10);
      }
      else
      {
        GenerateRevertTasks(tableName, colList, dependentId, 10);
      }
    }
    
    return true;
  }
  
  /**
   * Order matters here. The _TYPE_ID columns must exist, and _TYPE must be renamed to _TYPE_NAME,
   * before a virtual column can take the name _TYPE and read both. Each step depends on the
   * previous group value.
   */
  private void GenerateCreateTasks(String tableName,
                                   List<String>  colNames,
                                   int dependentId,
                                   int priority)
  {
    //////////////////////////////////////////////////////////
    // Add Id Columns
    //////////////////////////////////////////////////////////
    String idColNames[]  = new String[colNames.size()];
    String idColTypes[]  = new String[colNames.size()];    
    
    for (int i = 0; i < idColNames.length; ++i)
    {
      String namePrefix = colNames.get(i);
      namePrefix += "_TYPE";
      // Root "ABC" gives "ABC_TYPE_ID"; all id columns are added in one task.
      idColNames[i] = namePrefix + "_ID";
      idColTypes[i] = "NUMBER(38, 0)";
    }
    
    // Generate task
    GenerateAddColsTask(dependentId, 50, tableName, idColNames, idColTypes);
    // Each rename depends on the previous value and then advances it, chaining the renames one
    // after another.
    int newDependentId = ++groupId;     // rename tasks dependent on add cols
    
    //////////////////////////////////////////////////////////
    // Rename _TYPE Columns to _TYPE_NAME
    //////////////////////////////////////////////////////////
    for (int i = 0; i < colNames.size(); ++i)
    {
      String oldName;
      String newName;
      
      oldName = colNames.get(i) + "_TYPE";
      newName = oldName + "_NAME";
      
      GenerateRenameColTask(newDependentId, 50, tableName, oldName, newName );
      newDependentId = ++groupId;
    }
    
    //////////////////////////////////////////////////////////
    // Add virtual _TYPE Columns based on the ids
    //////////////////////////////////////////////////////////
    for (int i = 0; i < idColNames.length; ++i)
    {
      String colName = colNames.get(i) + "_TYPE";
      // The arrays are reused: the names now hold the _TYPE names that the renames freed.
      idColNames[i] = colName;      
      String colId = colName + "_ID";
      // substrb caps the value at 255 bytes so it fits varchar2(255).
      idColTypes[i] = "varchar2(255) generated always as ( substrb(pin_virtual_columns.get_object_name(" +
                      colId + ", " + colName + "_NAME" + "), 0, 255)) VIRTUAL";
    }

    GenerateAddColsTask(newDependentId, 50, tableName, idColNames, idColTypes);

    // This group (collection of tasks) now complete
    groupId++;     
  }

  
  /**
   * Undoes GenerateCreateTasks in this order: copy the virtual values into _TYPE_NAME, drop the
   * virtual _TYPE, rename _TYPE_NAME back to _TYPE, then drop _TYPE_ID. The copy must come before
   * the drop, and _TYPE_ID goes last because the virtual column reads it.
   */
  private void GenerateRevertTasks(String tableName,
                                   List<String>  colNames,
                                   int dependentId,
                                   int priority)
  {
    //////////////////////////////////////////////////////////
    // Add missing custom _TYPE_NAME columns, if necessary
    //////////////////////////////////////////////////////////
    List<String> partitionList = this.tableToPartitionListMap.get(tableName);
    // Set by Validate for _TYPE_NAME columns that were not found; they must exist before the
    // update writes to them.
    List<String> customColumns = this.tableToCustColListMap.get(tableName);
    
    int newDependentId = dependentId;  // advanced once custom columns are added
    
    if (customColumns != null)
    {
      String customColNames[] = new String[customColumns.size()];
      String customColTypes[] = new String[customColumns.size()];
      
      for (int i = 0; i < customColNames.length; i++)
      {
        customColNames[i] = customColumns.get(i);
        // Same width as the virtual columns whose values they will receive.
        customColTypes[i] = "VARCHAR2(255)";
      }
      
      GenerateAddColsTask(dependentId, 50, tableName, customColNames, customColTypes);
      
      // Future tasks will be dependent on the added columns
      newDependentId = ++groupId;
    }
    
      
    //////////////////////////////////////////////////////////
    // Update Columns
    //////////////////////////////////////////////////////////
    if (partitionList == null)
    {
      // For roots A and B this builds "UPDATE T set A_TYPE_NAME = A_TYPE, B_TYPE_NAME = B_TYPE
      // where A_TYPE_ID is not null or B_TYPE_ID is not null ". Rows with no id are left
      // untouched.
      String command = "UPDATE " + tableName + " set ";
      
      // Build update stmt
      for (int i = 0; i < colNames.size(); ++i)
      {
        String oldName;
        String newName;
        
        oldName = colNames.get(i) + "_TYPE";
        newName = oldName + "_NAME";
        String space = (i == colNames.size() - 1) ? " " : ", "; 
        command += newName + " = " + oldName + space;
      }
      
      command += " where ";
      
      // Append a where expression
      for (int i = 0; i < colNames.size(); ++i)
      {
        String oldName;
        
        oldName = colNames.get(i) + "_TYPE";
        String space = (i == colNames.size() - 1) ? " " : " or "; 
        command += oldName + "_ID" + " is not null" + space;
      }

      GenerateTask(newDependentId, 100, new String[] {command}, VCOLTask.updateTable);
      
      // Future tasks will be dependent on the update
      newDependentId = ++groupId;
    }
    else
    {
      // Use partition information to build update statements
      Iterator<String>  it = partitionList.iterator();
      
      // One task per partition, all depending on the same value, so partitions are not chained to
      // each other. The counter advances once, after the loop.
      while (it.hasNext())
      {
        String partitionName = it.next();
        String command = "UPDATE " + tableName + " partition(" + partitionName + ") set ";
        
        // Build update stmt
        for (int i = 0; i < colNames.size(); ++i)
        {
          String oldName;
          String newName;
          
          oldName = colNames.get(i) + "_TYPE";
          newName = oldName + "_NAME";
          String space = (i == colNames.size() - 1) ? " " : ", "; 
          command += newName + " = " + oldName + space;
        }
        
        command += " where ";
        
        // Append a where expression
        for (int i = 0; i < colNames.size(); ++i)
        {
          String oldName;
          
          oldName = colNames.get(i) + "_TYPE";
          String space = (i == colNames.size() - 1) ? " " : " or "; 
          command += oldName + "_ID" + " is not null" + space;
        }
        
        GenerateTask(newDependentId, 100, new String[] {command}, VCOLTask.updatePartition);
      }
      newDependentId = ++groupId;
    }
    
    //////////////////////////////////////////////////////////
    // Drop Columns
    //////////////////////////////////////////////////////////
    String typeColNames[] = new String[colNames.size()];    
    for (int i = 0; i < typeColNames.length; ++i)
    {
      typeColNames[i] = colNames.get(i) + "_TYPE";
    }
    
    // Generate task
    GenerateDropColsTask(newDependentId, 50, tableName, typeColNames);
    newDependentId = ++groupId;     // rename tasks dependent on drop cols
    
    //////////////////////////////////////////////////////////
    // Rename _TYPE_NAME Columns back to _TYPE
    //////////////////////////////////////////////////////////
    for (int i = 0; i < colNames.size(); ++i)
    {
      String oldName;
      String newName;
      
      oldName = colNames.get(i) + "_TYPE";
      // Swapped here: the rename goes from _TYPE_NAME to _TYPE.
      newName = oldName;
      oldName += "_NAME";      
      GenerateRenameColTask(newDependentId, 50, tableName, oldName, newName );
      newDependentId = ++groupId;
    }
    
    //////////////////////////////////////////////////////////
    // Drop Columns
    //////////////////////////////////////////////////////////
    for (int i = 0; i < typeColNames.length; ++i)
    {
      // The array is reused for the _TYPE_ID names, which are dropped only once the renamed
      // columns are in place.
      String colName = colNames.get(i) + "_TYPE";      
      String colId = colName + "_ID";
      typeColNames[i] = colId;
    }
    
    // Generate task
    GenerateDropColsTask(newDependentId, 50, tableName, typeColNames);
    
    // This group (collection of tasks) now complete
    groupId++;     
  }
  

  /**
   * This function updates the NEW virtual flags for object names
   * in the dd_objects table. 
   * @param isCreate  if true, set the new flag to true, false otherwise
   * @param dependentId   task to be used in task dependency
   */
  private void GenerateDataDictionaryUpdateTask(boolean isCreate, int dependentId)
  {
    // One statement per listed name, all in a single task; objectList must be non-null here.
    String ddSqlCmds[] = new String[this.objectList.size()];
    
    int i = 0;
    
    for (String objName : this.objectList)
    {
      // Quotes in the name are doubled so it stays a single string literal
      String escapedName = (objName == null) ? null : objName.replace("'", "''");
      // For "X" on create this gives "update dd_objects_t set virtual_flag = 1 where name = 'X' or
      // name like 'X/%'", the same rows GenerateObjectMaps matched.
      String sqlCommand = "update dd_objects_t set virtual_flag = " +
         ((isCreate) ? "1" : "0") + " where name = " + "'" +
         escapedName + "'" + " or name like " + "'" + escapedName + "/%'";

      ddSqlCmds[i++] = sqlCommand;
    }
    
    GenerateTask(dependentId, 10, ddSqlCmds, VCOLTask.updateDataDict);
  }
  

  /**
   * This function ensures that the caller has the correct schema and is necessary for 
   * creating and reverting virtualization of the table.
   * @param tableName   name of database table which needs validation
   * @param colList     columns for the specified table
   * @param isCreate    flag which denotes if validation is for virtualization or unvirtualization
   * @return true if validation was successful, false otherwise
   * @throws SQLException
   */
  private boolean Validate(String tableName, List<String>  colList, boolean isCreate) throws SQLException
  {
    // Counts each expected column in user_tab_columns; the count must equal the value for its
    // suffix.
    PreparedStatement statement = mConnection.prepareStatement("SELECT count(*) FROM user_tab_columns where table_name = ? and column_name = ?");

    ResultSet rs;
    Iterator<String> it = colList.iterator();
    
    while (it.hasNext())
    {
      String colName =  it.next();
      
      // For root R on create, R_DB, R_ID0, R_TYPE and R_REV must exist and R_TYPE_ID and
      // R_TYPE_NAME must not. On revert all six must exist.
      String suffix[] = { "_DB",  "_ID0", "_TYPE", "_REV", "_TYPE_ID", "_TYPE_NAME" };
      int    value[]  = {  1   ,    1   ,    1   ,    1  , isCreate ? 0 : 1 , isCreate ? 0 : 1  };

      for (int i = 0; i < suffix.length; i++)
      {
        statement.setString(1, tableName);
        statement.setString(2, colName + suffix[i]);
        rs = statement.executeQuery();
        
        while (rs.next())
        {
          if (rs.getInt(1) != value[i])
          {
            // On revert, a mismatching _TYPE_NAME column is treated as a custom column
            // instead of failing the validation.
            if (!isCreate && suffix[i].equals("_TYPE_NAME"))
            {
              // Record the custom column so that it is added before the update
              List<String>  customCols = this.tableToCustColListMap.get(tableName);
              
              if (customCols == null)
              {
                customCols = new ArrayList<String>();
                tableToCustColListMap.put(tableName, customCols);
              }
              
              // On revert the expected count is 1, so a mismatch means the column is absent. Its
              // full _TYPE_NAME name is recorded for GenerateRevertTasks to add.
              customCols.add(colName + suffix[i]);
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
    return true;
  } 
}
