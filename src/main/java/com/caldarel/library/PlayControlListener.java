package com.caldarel.library;

/**
 * Receives the clicks of the playback bar, PlayControl.
 */
public interface PlayControlListener {
	void onClickNormalPlay();

	void onClickPause();

	void onClickFastBackeard();

	void onClickFastForward();

	void onClickStartRandomSeek();

	void onClickEndRandomSeek();

	void onClickChangedRandomSeek(int _pos);

	void onClickTimeGoto();

	void onClickPbClose();
}
