package com.caldarel.library.source;

/**
 * Where and how a source connects: one row of table_sites.
 */
public class OpenParam {
	public int _dvr_type;
	public String _URL;
	public int _port;
	public String _user_id;
	public String _password;
	/** 0 live, 1 search. */
	public int _mode;
	/** Last channel (or mask) requested. */
	public int _ch;
}
