/*
 * Maps one row of the INSTALL_RECORD table through ORMLite annotations: software and version ids,
 * file, display name and version, two timestamps and a status code. A record is built from an
 * InstallTaskBean plus caller-supplied dates and status, or field by field for a row that already
 * exists, and set() refreshes an existing instance from a new bean in the same way. Only annotated
 * fields are persisted; the rest hold per-run results and extra data that are lost when a row is
 * saved and loaded again.
 */
package com.selrelia.entity;

import com.selrelia.model.InstallTaskBean;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * ORMLite needs the public no-argument constructor below to create instances when it reads rows
 * from this table.
 */
@DatabaseTable(tableName = "INSTALL_RECORD")
public class InstallRecord {

	/**
	 * Shared as the id column name, so query code can use the same string as the mapping.
	 */
	public static final  String ID = "ID";
	
    /**
     * generatedId makes the database assign the key on insert; a null Integer means no key has
     * been assigned yet.
     */
    @DatabaseField(generatedId = true, columnName = ID)
    private Integer id;
    
	@DatabaseField(columnName = "SOFTWARE_ID")
    private Integer softwareId;
	
	@DatabaseField(columnName ="SOFTWARE_VERSION_ID")
    private Integer softwareVersionId;
    
    @DatabaseField(columnName ="FILE")
    private String file;
    
    @DatabaseField(columnName ="DISPLAY_NAME")
    private String displayName;
    
    @DatabaseField(columnName ="DISPLAY_VERSION")
    private String displayVersion;
    
    /**
     * DATE_LONG stores the date as its millisecond count in a numeric column, as modDate does
     * below; a null Date gives a NULL column.
     */
    @DatabaseField(columnName ="CREATE_DATE", dataType = DataType.DATE_LONG)
    private Date createDate;
    
    @DatabaseField(columnName ="MOD_DATE", dataType = DataType.DATE_LONG)
    private Date modDate;

    /**
     * Integer rather than int so the column may be NULL; callers that unbox getStatus() must
     * handle null.
     */
    @DatabaseField(columnName ="STATUS")
    private Integer status;

    /**
     * Not annotated, so ORMLite neither writes nor reads it; the same holds for every field from
     * here to ext, which stay null on rows loaded from the table.
     */
    private String appPackageZnName;


    private Integer resultCode;//结果码
    private String resultDesc;//结果描述
    private Integer softwareExecType;

    private Integer noRemove;
    
    /**
     * Untyped slot for extra data; callers must know the stored type to cast it back.
     */
    private Object ext;
    
    public InstallRecord() {
    }
    
    
    /**
     * Copies the five descriptive fields from the bean and takes the timestamps and status from
     * the caller; id stays null so that a create call gets a generated key. A null bean throws
     * NullPointerException before any field is set.
     */
    public InstallRecord(InstallTaskBean installTaskBean,Date createDate,Date modDate,Integer status){
        this.softwareId = installTaskBean.getSoftwareId();
        this.softwareVersionId = installTaskBean.getSoftwareVersionId();
        this.file = installTaskBean.getFile();
        this.displayName =installTaskBean.getDisplayName();
        this.displayVersion = installTaskBean.getDisplayVersion() ;
        this.createDate = createDate ;
        this.modDate = modDate;
        this.status = status;
    }
    
    /**
     * Sets every persisted column including id, for rebuilding a record that already has a key;
     * the unpersisted fields stay null.
     */
    public InstallRecord(Integer id, Integer softwareId, Integer softwareVersionId, String file,
			String displayName, String displayVersion, Date createDate, Date modDate,
			Integer status) {
		this.id = id;
		this.softwareId = softwareId;
		this.softwareVersionId = softwareVersionId;
		this.file = file;
		this.displayName = displayName;
		this.displayVersion = displayVersion;
		this.createDate = createDate;
		this.modDate = modDate;
		this.status = status;
	}

    /**
     * Also fills appPackageZnName and noRemove, but neither is a column, so their values live only
     * in memory and are not saved with the row.
     */
    public InstallRecord(Integer id, Integer softwareId, Integer softwareVersionId, String file,
                         String displayName, String displayVersion,String appPackageZnName, Date createDate, Date modDate,
                         Integer status,Integer noRemove) {
        this.id = id;
        this.softwareId = softwareId;
        this.softwareVersionId = softwareVersionId;
        this.file = file;
        this.displayName = displayName;
        this.displayVersion = displayVersion;
        this.appPackageZnName = appPackageZnName;
        this.createDate = createDate;
        this.modDate = modDate;
        this.status = status;
        this.noRemove = noRemove;
    }


    public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}


	public Integer getSoftwareId() {
		return softwareId;
	}


	public void setSoftwareId(Integer softwareId) {
		this.softwareId = softwareId;
	}


	public Integer getSoftwareVersionId() {
		return softwareVersionId;
	}


	public void setSoftwareVersionId(Integer softwareVersionId) {
		this.softwareVersionId = softwareVersionId;
	}


	public String getFile() {
		return file;
	}


	public void setFile(String file) {
		this.file = file;
	}


	public String getDisplayName() {
		return displayName;
	}


	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}


	public String getDisplayVersion() {
		return displayVersion;
	}


	public void setDisplayVersion(String displayVersion) {
		this.displayVersion = displayVersion;
	}


	public Date getCreateDate() {
		return createDate;
	}


	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}


	public Date getModDate() {
		return modDate;
	}


	public void setModDate(Date modDate) {
		this.modDate = modDate;
	}


	public Integer getStatus() {
		return status;
	}


	public void setStatus(Integer status) {
		this.status = status;
	}

	
    /**
     * Overwrites the same eight fields as the bean constructor on an existing instance and leaves
     * id and the unpersisted fields untouched, so a later update still targets the same row.
     */
    public void set(InstallTaskBean installTaskBean,Date createDate,Date modDate,Integer status){
        this.softwareId = installTaskBean.getSoftwareId();
        this.softwareVersionId = installTaskBean.getSoftwareVersionId();
        this.file = installTaskBean.getFile();
        this.displayName =installTaskBean.getDisplayName();
        this.displayVersion = installTaskBean.getDisplayVersion() ;
        this.createDate = createDate ;
        this.modDate = modDate;
        this.status = status;
    }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setResultCode(Integer resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public void setResultDesc(String resultDesc) {
        this.resultDesc = resultDesc;
    }

    public Integer getSoftwareExecType() {
        return softwareExecType;
    }

    public void setSoftwareExecType(Integer softwareExecType) {
        this.softwareExecType = softwareExecType;
    }

    public String getAppPackageZnName() {
        return appPackageZnName;
    }

    public void setAppPackageZnName(String appPackageZnName) {
        this.appPackageZnName = appPackageZnName;
    }

    public Integer getNoRemove() {
        return noRemove;
    }

    public void setNoRemove(Integer noRemove) {
        this.noRemove = noRemove;
    }

    public Object getExt() {
        return ext;
    }

    public void setExt(Object ext) {
        this.ext = ext;
    }
}
