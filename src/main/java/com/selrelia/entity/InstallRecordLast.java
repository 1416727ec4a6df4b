/*
 * Maps the INSTALL_RECORD_LAST table: a snapshot copy of INSTALL_RECORD with the same nine columns
 * in the same order, so that DataService can fill it with INSERT ... SELECT * and read it back by
 * column position.
 */
package com.selrelia.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "INSTALL_RECORD_LAST")
public class InstallRecordLast {

    @DatabaseField(generatedId = true, columnName = InstallRecord.ID)
    private Integer id;

    @DatabaseField(columnName = "SOFTWARE_ID")
    private Integer softwareId;

    @DatabaseField(columnName = "SOFTWARE_VERSION_ID")
    private Integer softwareVersionId;

    @DatabaseField(columnName = "FILE")
    private String file;

    @DatabaseField(columnName = "DISPLAY_NAME")
    private String displayName;

    @DatabaseField(columnName = "DISPLAY_VERSION")
    private String displayVersion;

    @DatabaseField(columnName = "CREATE_DATE", dataType = DataType.DATE_LONG)
    private Date createDate;

    @DatabaseField(columnName = "MOD_DATE", dataType = DataType.DATE_LONG)
    private Date modDate;

    @DatabaseField(columnName = "STATUS")
    private Integer status;

    public InstallRecordLast() {
    }
}
