package org.bririlio.space;

import java.util.Date;

/**
 * Implemented by objects in the BririLio that carry a create time and an
 * update time.
 */
public interface AutoTimeStamped
{

   /**
    * Returns the create time of an object in the BririLio.
    */
   public Date getCreateTime();

   /**
    * Set the create time of an object in the BririLio.
    */
   public void setCreateTime(Date createTime);

   /**
    * Returns the updateTime of an object in the BririLio.
    */
   public Date getUpdateTime();

   /**
    * Sets the updateTime of an object in the BririLio.
    */
   public void setUpdateTime(Date updateTime);

}
