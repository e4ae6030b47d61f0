package com.soltevo.midicore.internal;

/**
 * What every connection manager offers to MidiDevice
 */
public interface ConnectionMgrInterface
{
	public void open();
	public void close();
	public int getConnectionCount();
	public Connection getConnection(int index);
}
