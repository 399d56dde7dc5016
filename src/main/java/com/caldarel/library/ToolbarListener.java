package com.caldarel.library;

/**
 * Receives the commands of PlayViewBottomBar with the button's new toggle state.
 */
public interface ToolbarListener {
	void doToolbarCommand(TOOLBARCOMMAND _command, boolean _onOff);
}
