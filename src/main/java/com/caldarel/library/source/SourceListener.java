/*
 * Callbacks through which a Source reports its connect result, errors, device and clock info,
 * video and audio frames, and its answers to channel, playback and two-way audio requests.
 */
package com.caldarel.library.source;

import com.caldarel.library.error.PVError;

/**
 * What a Source reports, called from the source's own threads.
 */
public interface SourceListener {
	void connectResult(boolean result);

	void recvError(PVError error);

	void recvHWInfo(int maxCamCount, int PTZConnect, int RelayCount);

	void recvDateTime(int nDate, int nTime);

	void recvFrame(OneFrame frame);

	void closedChannel(int ch);

	void recvResponsePlayMode();

	void recvResponseOpenChannel();

	void recvAudioFrame(OneAudioFrame frame);

	void recvAnsOpenAudio();

	void recvAnsTwoWayAudio();

	void recvAnsTwoWayAudio4Pvs(int _sendAudioCodec, int _samplingBits, int _samplingRate);
}
