/*
 * Serializes settings into a compact byte payload. The constructor writes a start byte, callers
 * append fields in the order the reader expects, and toBytes appends an end byte and returns
 * exactly the bytes written. Multi-byte values are big-endian, which is the ByteBuffer default.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiSecurity;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.util.BufferUtil;

public class AlbenexQRCodeBuilder
{
	private static final int	MAX_SIZE					= 512;
	private static final byte	ALBENEX_QR_START_CODE		= (byte) 0xD7;
	private static final byte	ALBENEX_QR_END_CODE			= '}';
	
	private static final int	AGENT_FLAG_SSL				= 1;
	private static final int	AGENT_FLAG_USE_BASESTATION_ID	= 2;

	/**
	 * Fixed capacity of 512 bytes; writing past it throws BufferOverflowException.
	 */
	ByteBuffer					buffer						= ByteBuffer.allocate(MAX_SIZE);
	byte						agentFlags;

	public AlbenexQRCodeBuilder()
	{
		buffer.put(ALBENEX_QR_START_CODE);
	}

	/**
	 * Flags accumulate in agentFlags and the combined byte is written; passing both as true writes
	 * 1|2 = 3.
	 */
	public void putAgentFlags(boolean useSsl, boolean useBasestationId)
	{
		if (useSsl)
		{
			agentFlags |= AGENT_FLAG_SSL;
		}
		if (useBasestationId)
		{
			agentFlags |= AGENT_FLAG_USE_BASESTATION_ID;
		}
		buffer.put(agentFlags);
	}

	public boolean useBasestationId()
	{
		return (agentFlags & AGENT_FLAG_USE_BASESTATION_ID) != 0;
	}

	/**
	 * Must be the last call, because flip sets the limit to the bytes written so only those are
	 * copied.
	 */
	public byte[] toBytes()
	{
		buffer.put(ALBENEX_QR_END_CODE);
		buffer.flip();
		return BufferUtil.toArray(buffer);
	}

	public void putInt(int value)
	{
		buffer.putInt(value);
	}

	public void putShort(short value)
	{
		buffer.putShort(value);
	}

	/**
	 * Writes a length-prefixed field: one length byte, then the data, so three bytes are written
	 * as 03 followed by those bytes. Null writes only a zero length, the same as an empty array. A
	 * length of 255 is stored as byte -1, which reads as 255 unsigned.
	 */
	public void putBytes(byte value[]) throws IOException
	{
		if (value == null)
		{
			buffer.put((byte) 0);
		}
		else
		{
			if (value.length > 255)
			{
				throw new IOException("value exceeds 255 byte limit: " + new String(value, StandardCharsets.UTF_8));
			}

			buffer.put((byte) value.length);
			buffer.put(value);
		}
	}

	public void putString(String value) throws IOException
	{
		// The 255 limit applies to the UTF-8 bytes, so a multibyte character counts more than
		// once.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);

		putBytes(bytes);
	}

	public void putWifiAuth(WifiSecurity security, String text) throws IOException
	{
		// Only these three kinds carry the text; any other kind writes an empty field, so the
		// field is still present.
		if (security == WifiSecurity.wpa2_psk || security == WifiSecurity.wpa_psk || security == WifiSecurity.wpa2_peap_mschapv2)
			putString(text);
		else
			putBytes(null);
	}

	public void putWifiSecurity(WifiSecurity security)
	{
		// The enum ordinal is the written value, so reordering the WifiSecurity constants changes
		// the encoding.
		buffer.put((byte)security.ordinal());
	}
}
