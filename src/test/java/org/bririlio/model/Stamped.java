/*
 * Test record that implements AutoTimeStamped. key is its primary key. The constructor sets only
 * the key, leaving createTime and updateTime null until a table stamps them.
 */
package org.bririlio.model;

import java.util.Date;

import org.bririlio.annotation.Indexed;
import org.bririlio.space.AutoTimeStamped;

/** A record the tables stamp with create and update times. */
public class Stamped implements AutoTimeStamped {
    private String key;
    private Date createTime;
    private Date updateTime;

    public Stamped() {
    }

    public Stamped(String key) {
        this.key = key;
    }

    @Indexed(primaryKey = true)
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * A plain Date getter and setter pair, which gives the tables a place to write the creation
     * time.
     */
    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }
}
