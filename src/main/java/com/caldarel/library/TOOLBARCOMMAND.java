/*
 * Names the ten toolbar commands as constants of one enum.
 */
package com.caldarel.library;

public enum TOOLBARCOMMAND {
	TOOLBAR_LIVE,
	TOOLBAR_SEARCH,
	TOOLBAR_PRESET,
	TOOLBAR_OSD,
	TOOLBAR_CAPTURE,
	TOOLBAR_SPEAKER,
	TOOLBAR_TWOWAY,
	TOOLBAR_HELP,
	TOOLBAR_WIDE,
	TOOLBAR_RELAY
}
