package com.portal.vcol;

import java.util.Comparator;

/**
 * Orders by priority descending, then group id, then task id ascending; subtraction requires each
 * difference to fit in an int.
 */
public class VCOLTaskComparator implements Comparator<VCOLTask>
{
  /**
   * Compare two VCOLTask objects
   * @param o1    left-hand operand
   * @param o2    right-hand operand
   * @return int  negative for less than, positive for greater than, 0 for equal
   */
  @Override
  public int compare(VCOLTask o1, VCOLTask o2)
  {
    /* Sort in descending order by priority */
    int returnValue = o2.priority - o1.priority;
    
    if (returnValue == 0)
    {
      /* Sort by group id */
      returnValue = o1.groupId - o2.groupId;
      
      if (returnValue == 0)
      {
        /* If all else is equal, sort by task id */
        returnValue = o1.taskId - o2.taskId;
      }
    }
    return returnValue;
  }
  
}
