package com.albenex.pss.manager.ssh;

import com.albenex.pss.manager.model.Key;
import com.albenex.pss.util.StringUtil;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.Arrays;

/**
 * Set the shareable key on the device. First line of input is the key
 * description (at most 40 bytes), second line is the key itself, and the
 * third line is the fingerprint for comparison with the actual key.
 */
public class SetShareableKey extends RemoteDeviceCommand
{
	private static final String CMD = "/sbin/pss-reset set-shareable-key";


	public SetShareableKey( Connection connection, Key key )
	{
		// The input is computed eagerly at construction, so the key fields must be non-null here.
		super( connection, CMD, input( key ) );
	}


	private static byte[] input( Key key )
	{
		byte descBytes[] = StringUtil.toUtf8( key.getDescription() );

		// The description is truncated to 40 bytes, which can split a multi-byte UTF-8 character.
		if ( descBytes.length > 40 )
			descBytes = Arrays.copyOf( descBytes, 40 );

		byte keyBytes[] = StringUtil.toAscii( key.getPublicKeyText() );
		byte fingerprintBytes[] = StringUtil.toAscii( key.getFingerprint() );
		// Three fields, each followed by a newline, account for the three extra bytes.
		byte bytes[] = new byte[descBytes.length + 1 + keyBytes.length
				+ 1 + fingerprintBytes.length + 1];
		int i = 0;

		System.arraycopy( descBytes, 0, bytes, i, descBytes.length );
		i += descBytes.length;
		bytes[i++] = '\n';

		System.arraycopy( keyBytes, 0, bytes, i, keyBytes.length );
		i += keyBytes.length;
		bytes[i++] = '\n';

		System.arraycopy( fingerprintBytes, 0, bytes, i, fingerprintBytes.length );
		i += fingerprintBytes.length;
		bytes[i++] = '\n';

		assert i == bytes.length;

		return bytes;
	}


	public SetShareableKey run() throws IOException, InterruptedException
	{
		super.run();
		check( "" );
		return this;
	}
}
