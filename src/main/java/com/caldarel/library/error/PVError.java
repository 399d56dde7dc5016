package com.caldarel.library.error;

/**
 * An error a source reports. _errorCh -1 is the whole connection; PlayViewActivity.GetMessage
 * turns _errorCode into text when _errorMsg is empty.
 */
public class PVError {
	public String _errorMsg;
	public int _errorCh;
	public long _errorCode;

	public void SetMessage(long _code) {
		_errorCode = _code;
	}
}
