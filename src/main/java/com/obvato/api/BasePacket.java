package com.obvato.api;

/**
 * A command number and its payload, as sent over the camera link.
 */
public class BasePacket {

	public final int command;
	public final byte[] payload;

	public BasePacket(int command, byte[] payload) {
		this.command = command;
		this.payload = payload;
	}
}
