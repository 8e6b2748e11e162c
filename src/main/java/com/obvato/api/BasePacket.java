package com.obvato.api;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A command number and its payload, as sent over the camera link: big-endian 2-byte command,
 * 2-byte payload length, then the payload.
 */
public class BasePacket {

	public final int command;
	public final byte[] payload;

	public BasePacket(int command, byte[] payload) {
		this.command = command;
		this.payload = payload;
	}

	/**
	 * Writes the frame in one write, so that it reaches the link whole.
	 */
	public void write(OutputStream out) throws IOException {
		// ByteBuffer writes big-endian by default, which is the order read expects from
		// readUnsignedShort.
		out.write(ByteBuffer.allocate(4 + payload.length).putShort((short) command)
				.putShort((short) payload.length).put(payload).array());
		out.flush();
	}

	/**
	 * Blocks until a whole frame has been read.
	 */
	public static BasePacket read(InputStream in) throws IOException {
		DataInputStream dis = new DataInputStream(in);
		int command = dis.readUnsignedShort();
		// The length is read unsigned, 0 to 65535. A length of zero gives an empty payload, and
		// readFully then returns at once.
		byte[] payload = new byte[dis.readUnsignedShort()];
		// If the stream ends partway through a frame, readFully throws EOFException instead of
		// returning a short payload.
		dis.readFully(payload);
		return new BasePacket(command, payload);
	}
}
