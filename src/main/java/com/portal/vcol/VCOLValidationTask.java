/*
 * Checks one table column, optionally limited to one partition, for distinct values that are not
 * in the data dictionary, and records each through an insert statement. With a null table it
 * instead reads the validation table, prints a padded report and, if updateDD() was called,
 * inserts the missing names into dd_types_t and empties the table. ExecTask returns at once when
 * stage is above zero. On success it runs the stage update with 1 and commits. Any failure is
 * logged with the task's SQL and rethrown.
 */
package com.portal.vcol;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// validation task
public class VCOLValidationTask extends VCOLTask
{
	private static final long serialVersionUID = 1L;
	private static final String desc_column = "Data validation task (verify_types)";
	private static final String desc_final = "Data validation task (create_types)";
	private String table;
	private String partition;
	private String column;
	/**
	 * Read only by the final report path; false until updateDD() sets it.
	 */
	private boolean updateDD;
	
	// a null table makes this the final task that reports on the validation table
	VCOLValidationTask (int taskId,int groupId,int priority,int[] dependencies,String table,String partition,String column)
	{
		super (taskId,groupId,priority,dependencies,null);
		this.table = table;
		this.partition = partition;
		this.column = column;
		desc = table == null ? desc_final : desc_column;
		updateDD = false;
	}
	
	public void updateDD ()
	{
		updateDD = true;
	}
	
	/**
	 * In column mode the column, table and partition are concatenated straight into the SQL. For
	 * example, table t and column c with no partition give "select distinct c from t where
	 * (pin_virtual_columns.object_is_null_or_is_in_dd(c) = 0)".
	 */
	String GetSql ()
	{
		String retVal = null;
		
		if (table != null)
		{
			retVal = "select distinct " + column + " from " + table + " ";
			if (partition != null)
				retVal += " partition(" + partition + ") ";
	
			retVal += "where (pin_virtual_columns.object_is_null_or_is_in_dd(" + column + ") = 0)";
		}
		else
		{
			retVal = "select * from " + VCOLTaskPersistence.validationTable;
		}
		
		return retVal;
	}
	
	@Override
	public void showTask (boolean showSql)
	{
		StringBuilder sb = new StringBuilder ();
		sb.append ("T:" + taskId + " S:" + status+ " G:" + groupId + " P:" + priority);
		if (dependencies != null)
		{
			for (int i=0;i<dependencies.length;i++)
				sb.append (" D" + i + ":" + dependencies[i]);
		}
		sb.append (" Desc:" + desc);
		Vcol.Info (sb.toString ());
		if (showSql)
			Vcol.Info ("sql = " + GetSql ());
	}
	
	
	@Override
	public void ExecTask ()
	{
		// easy to skip out if we're already beyond this
		if (stage > 0)
			return;

		Connection conn = null;
		// Cleared only after the stage update commits, so any exception that reaches the catch
		// logs the task and its SQL.
		boolean bomb = true;
		try
		{
			conn = VCOLDatabase.getConnection ();
			PreparedStatement ps = conn.prepareStatement (GetSql());
			if (table != null)
			{
				ResultSet rs = ps.executeQuery ();
				while (rs.next ())
				{
					String objectName = rs.getString (1);
					PreparedStatement ps2 = null;
					
					// The partition and table statements take different parameter counts and
					// orders; partition is bound second in the four-parameter form.
					if (partition == null)
					{
						ps2 = VCOLDatabase.getInsertTableStatement ();
						ps2.setString (1,table);
						ps2.setString (2,column);
						ps2.setString (3,objectName);
					}
					else
					{
						ps2 = VCOLDatabase.getInsertPartitionStatement ();
						ps2.setString (1,table);
						ps2.setString (2,partition);
						ps2.setString (3,column);
						ps2.setString (4,objectName);
					}
					ps2.executeUpdate ();
				}
				rs.close ();
			}
			else
			{
				// get rows 
				ResultSet rs = ps.executeQuery ();
				List<String[]> missingObjects = new ArrayList<String[]> ();
				int[] lengths = {0,0,0,0};
				String[] headers = {"table","partition","column","objectName"}; 
				while (rs.next ())
				{
					missingObjects.add (new String[] {rs.getString (1),rs.getString (2),rs.getString (3),rs.getString (4)});
				}
				rs.close ();
				
				if (missingObjects.size () > 0)
				{
					Vcol.Info ("");
					Vcol.Info ("INFO: The object names in the following table are missing from the data dictionary tables (dd_objects_t and dd_types_t)");
					Vcol.Info ("INFO:  To regenerate table, issue query: select * from " + VCOLTaskPersistence.validationTable);
					
					String formatString = "";
					int totalSize = 0;
					
					// we try to format this table nicely into some rows
					Set<String> badObjectNamesSet = new HashSet<String> ();
					
					for (int i=0;i<lengths.length;i++)
					{
						// Each column width starts at its header length. It grows to the longest
						// value, then gets 2 added. For example, header "table" (5) with a longest
						// value of 8 gives a width of 10 and "%10s", which right-aligns the value.
						lengths[i] = headers[i].length ();
						for (int j=0;j<missingObjects.size ();j++)
						{
							// Null cells become empty strings, so the length check and the printed
							// row never see null.
							if (missingObjects.get (j)[i] == null)
								missingObjects.get (j)[i] = "";
							else if (missingObjects.get (j)[i].length() > lengths[i])
								lengths[i] = missingObjects.get (j)[i].length ();
						}
						lengths[i] += 2; // add space
						formatString += "%" + lengths[i] + "s";
						totalSize += lengths[i];
					}
					Vcol.Info ("");
					Vcol.Info (String.format (formatString,headers[0],headers[1],headers[2],headers[3]));
					StringBuilder sb = new StringBuilder ();
					for (int i=0;i<totalSize;i++)
						sb.append ("-");
					Vcol.Info (sb.toString ());
					
					for (int i=0;i<missingObjects.size ();i++)
					{
						Vcol.Info (String.format (formatString,missingObjects.get (i)[0],missingObjects.get (i)[1]
							, missingObjects.get (i)[2], missingObjects.get (i)[3]));
						// The set removes duplicates, so a name that is missing in several columns
						// is checked and inserted once.
						badObjectNamesSet.add (missingObjects.get (i)[3]);
					}
					Vcol.Info ("");
					
					// add them
					if (updateDD)
					{
						for (String objectName : badObjectNamesSet)
						{
							boolean needToInsert = true;
							// check to see if it was inserted previously
							PreparedStatement tmpStmt = conn.prepareStatement ("select count(*) from dual where (pin_virtual_columns.object_is_null_or_is_in_dd(?) > 0)");
							tmpStmt.setString (1,objectName);
							ResultSet trs = tmpStmt.executeQuery ();
							trs.next ();
							int num = trs.getInt (1);
							if (num == 1)
							{
								Vcol.Info ("INFO: object: " + objectName + " is already in data dictionary");
								needToInsert = false;
							}
							trs.close ();
							tmpStmt.close ();
							
							if (needToInsert)
							{
								Vcol.Info ("INFO: Adding object: " + objectName + " to dd_types_t");
								tmpStmt = conn.prepareStatement ("insert into dd_types_t (OBJ_ID0, NAME, DESCR, STATUS) VALUES (obj_ids.nextval, ?, '', 1)");
								tmpStmt.setString (1,objectName);
								tmpStmt.executeUpdate ();
								tmpStmt.close ();
							}
						}
						// clear the validation table with delete rather than truncate
						PreparedStatement tmpStmt = conn.prepareStatement ("delete from "+ VCOLTaskPersistence.validationTable);
						tmpStmt.executeUpdate ();
						tmpStmt.close ();
					}
				}
				else
				{
					Vcol.Info ("INFO: Validation completed successfully with no invalid object names");
				}
			}
			
			ps.close ();
			// increment stage
			ps = VCOLDatabase.getUpdateStageStatement ();
			ps.setInt (1,1);
			ps.setInt (2,taskId);
			ps.executeUpdate ();
			conn.commit ();
			
			bomb = false;
		}
		catch (Exception e)
		{
			if (bomb)
			{
				Vcol.Error ("ERROR: Validation task " + taskId + " failed: " + e);
				showTask (true);
			}
			// The exception is wrapped so the caller sees the failure even though ExecTask
			// declares no checked exceptions.
			throw new RuntimeException(e);
		}
	}
	
}
