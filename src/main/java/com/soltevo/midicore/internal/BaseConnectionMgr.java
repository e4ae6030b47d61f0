/*
 * Shared base for connection managers that keeps the Android Context and a list of listeners.
 * Subclasses call attach, detach and the three receive methods, which pass each event to every
 * registered listener in registration order. resume and suspend walk the subclass's connections by
 * index through getConnectionCount and getConnection.
 */
package com.soltevo.midicore.internal;

import android.content.Context;

import com.pelnonor.audio.rt.data.AudioMidiEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for connection managers
 */
public abstract class BaseConnectionMgr implements ConnectionMgrInterface
{
	protected Context context;
	
	protected BaseConnectionMgr(Context ctx)
	{
		context = ctx;
	}
	
	/**
	 * A copy-on-write list lets listeners be added or removed from other threads or inside a
	 * callback; each loop sees the list as it was when the loop began.
	 */
	private List<ConnectionEventListener> eventListeners = new CopyOnWriteArrayList<ConnectionEventListener>();
	
	/**
	 * Add subscribed notifications
	 */
	public void addMidiEventListener(ConnectionEventListener listener) {
		// Duplicates are not checked, so a listener added twice gets every event twice.
		eventListeners.add(listener);
	}
	
	/**
	 * Notification when a connection is plugged in or created
	 */
	protected void attach(Connection conn) {
		for (ConnectionEventListener listener : eventListeners) {
			listener.onAttached(this, conn);
		}
	}
	
	public void clearEventListeners() {
		eventListeners.clear();
	}
	
	/**
	 * Notification when a connection is pulled out or disabled
	 */
	protected void detach(Connection conn) {
		for (ConnectionEventListener listener : eventListeners) {
			listener.onDetached(this, conn);
		}
	}
	
	protected void receiveAudioMidiData(Connection conn, List<AudioMidiEvent> audio_midis) {
		for (ConnectionEventListener listener: eventListeners) {
			listener.onAudioMidiData(this, conn, audio_midis);
		}
	}

	protected void receiveMidiData(Connection conn, byte[] midiData) {
		for (ConnectionEventListener listener: eventListeners) {
			listener.onMidiData(this, conn, midiData);
		}
	}

	/**
	 * Raw event lists go to onRawMidiData, not onAudioMidiData.
	 */
	protected void receiveRawAudioMidiData(Connection conn, List<AudioMidiEvent> audio_midis) {
		for (ConnectionEventListener listener: eventListeners) {
			listener.onRawMidiData(this, conn, audio_midis);
		}
	}

	/**
	 * Remove corresponding midi event listeners
	 */
	public void removeMidiEventListener(ConnectionEventListener listener) {
		// Removes a single occurrence, so a listener added twice stays registered once.
		eventListeners.remove(listener);
	}

	/**
	 * Resume all connections
	 */
	public void resume() {
		// The count is read on every pass, so the loop follows changes in the number of
		// connections.
		for (int i = 0; i < getConnectionCount(); i++) {
			getConnection(i).resume();
		}
	}
	
	/**
	 * Suspend all connections
	 */
	public void suspend() {
		for (int i = 0; i < getConnectionCount(); i++) {
			getConnection(i).suspend();
		}
	}
}
