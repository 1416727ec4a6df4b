/*
 * Data holder for one reported program: service, type, process name, program type, path and an
 * untyped argument, with plain getters and setters.
 */
package com.selrelia.model;

public class AppReportBean {
    /*
     * 服务类型
     */
	private Integer service;
    /*
     * 类型
     */
	private Integer type;
    /*
     * 进程名
     */
    private String  program;
    /*
     * 程序类型
     */
    private Integer programType;
    /*
     * 程序路径
     */
    private String  programPath;
    /*
     * 参数
     */
    private Object  arg;
    
    

	/**
	 * getId and setId read and write the service field. There is no getService, so this pair is
	 * the only access to it.
	 */
	public Integer getId() {
		return service;
	}

	public void setId(Integer service) {
		this.service = service;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public Integer getProgramType() {
		return programType;
	}

	public void setProgramType(Integer programType) {
		this.programType = programType;
	}

	public String getProgramPath() {
		return programPath;
	}

	public void setProgramPath(String programPath) {
		this.programPath = programPath;
	}

	/**
	 * Returns arg typed as Object, so the caller must cast it.
	 */
	public Object getArg() {
		return arg;
	}

	public void setArg(Object arg) {
		this.arg = arg;
	}
   
}
