/*
 * Checks PacketCodec: a repetitive UTF-8 payload must shrink under encode and come back unchanged
 * from decode, bytes that are not deflate data must make decode throw IOException, and the mobile
 * id must survive registering the same preferences again.
 */
package com.tencent.newswidget.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest
{
	@Test
	public void payloadComesBackAndTheMobileIdIsKept() throws Exception
	{
		// Twenty repeats give the deflater repetition to shrink.
		byte[] payload = "新闻 headline ".repeat(20).getBytes(StandardCharsets.UTF_8);
		byte[] packed = PacketCodec.encode(payload);
		assertTrue(packed.length < payload.length);
		assertArrayEquals(payload, PacketCodec.decode(packed));
		assertThrows(IOException.class, () -> PacketCodec.decode(new byte[] { 1, 2, 3 }));

		Context context = RuntimeEnvironment.getApplication();
		PacketCodec.register(NewsStorage.openStorage(context));
		String id = PacketCodec.mobileId();
		assertNotNull(id);
		// mobileId committed the id to these preferences, so after a new register it must return
		// that id rather than make another.
		PacketCodec.register(NewsStorage.openStorage(context));
		assertEquals(id, PacketCodec.mobileId());
	}
}
