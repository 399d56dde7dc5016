/*
 * Declares the calls PlayViewActivity uses to drive one DVR connection. They cover connecting
 * directly or through a pathfinder lookup, starting reads, channel and audio requests, PTZ,
 * relays, search playback and two-way audio. Most request calls return nothing, and the answers
 * arrive later through the SourceListener given to setListener.
 */
package com.caldarel.library.source;

import com.caldarel.library.network.TimeVal;

/**
 * A connection to one DVR. PlayViewActivity drives every source through these calls; answers come
 * back through the SourceListener.
 */
public abstract class Source {

	public abstract void setListener(SourceListener Listener);

	public abstract OpenParam GetOpenParam();

	/**
	 * For PravisNetworkSource, RulesTest expects true only when the pathfinder knows the peer id
	 * in param._user_id; GetOpenParam then holds the address the pathfinder sent back.
	 */
	public abstract boolean ConnectPathFinder(OpenParam param);

	public abstract boolean open(OpenParam param);

	public abstract boolean close();

	public abstract boolean cleanConnection();

	public abstract boolean startRead();

	public abstract boolean IsAlive();

	public abstract boolean IsTryConnecting();

	public abstract void RequestChannelOpen(int Ch, boolean skipFrame);

	public abstract void RequestChannelClose(int ch);

	public abstract void RequestChannelAudioOpen(int _ch);

	public abstract void RequestChannelAudioClose(int _ch);

	public abstract void RequestPTZ(int cmd, int ch, int presetNo);

	public abstract void RequestRelayInfo();

	public abstract void RequestRelay(int ch, int relayNum, boolean relayOn);

	public abstract void RequestSearchPlayMode(int _playMode, int _speed, TimeVal _timeVal);

	public abstract void requestPauseContinue(boolean _continue);

	public abstract void requestTwoway(boolean _start);

	public abstract void sendAudio(byte[] _audio);
}
