package com.caldarel.library;

/**
 * Receives the channel count (1, 4, 6, 8, 9 or 16) picked on PlayViewTopBar.
 */
public interface ScreenModeListener {
	void setScreenMode(int _screenMode);
}
