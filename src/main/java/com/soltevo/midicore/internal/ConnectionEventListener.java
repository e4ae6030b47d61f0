/*
 * Callbacks a connection manager fires when a connection appears or goes away, and when data
 * arrives as AudioMidiEvent lists, raw event lists or complete MIDI byte messages.
 */
package com.soltevo.midicore.internal;

import com.pelnonor.audio.rt.data.AudioMidiEvent;

import java.util.List;

public interface ConnectionEventListener
{
    public void onAttached(BaseConnectionMgr mgr, Connection conn);
    public void onDetached(BaseConnectionMgr mgr, Connection conn);

    public void onAudioMidiData(BaseConnectionMgr mgr, Connection conn, List<AudioMidiEvent> notes );

	/**
	 * 接收到完整 midi 数据
	 */
	public void onMidiData(BaseConnectionMgr mgr, Connection conn, byte[] bytes);

    /**
     * 接收到原始数据包
     */
    public void onRawMidiData(BaseConnectionMgr mgr, Connection conn, List<AudioMidiEvent> audio_midis);


}
