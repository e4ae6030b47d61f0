package com.soltevo.midicore.internal;

/**
 * One link to a device, held by a connection manager.
 */
public interface Connection
{
	public int getType();
	public boolean isValidated();
	public void sendMsg(byte[] data);
	public void resume();
	public void suspend();
}
