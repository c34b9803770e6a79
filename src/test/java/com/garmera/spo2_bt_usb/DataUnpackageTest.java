/*
 * Feeds hand-built 5-byte packets to DataUnpackage and records, in order, which callback each feed
 * triggers, then checks the decoded values and the rules for framing, ranges, flags and packets
 * split over reads.
 */
package com.garmera.spo2_bt_usb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The decoding rules the live readings rest on. */
public class DataUnpackageTest {
	private final List<String> calls = new ArrayList<String>();
	private final DataUnpackage unpack = new DataUnpackage(new DataUnpackage.DataFullCallback() {
		public void onSearchTimeLong() { calls.add("searchTimeLong"); }
		public void onSearchPulse() { calls.add("searchPulse"); }
		public void onSpo2Low() { calls.add("spo2Low"); }
		public void onProbeError() { calls.add("probeError"); }
		public void onNewData() { calls.add("new"); }
		public void onDataFull() { calls.add("full"); }
	});

	/** One 5-byte packet: b1 sync bit, flags and PI index; b3 flags and PR bit 7. */
	static byte[] packet(int spo2, int pr, int wave, int piIndex, int b1Flags, int b3Flags) {
		// Pulse rate is split: bit 7 moves to bit 6 of byte 2 and the low 7 bits go to byte 3.
		// Example: pr 200 (0xC8) makes byte 2 0x40 and byte 3 0x48, which the decoder must join
		// back to 200.
		return new byte[] { (byte) (0x80 | b1Flags | piIndex), (byte) wave,
				(byte) (b3Flags | ((pr & 0x80) >> 1)), (byte) (pr & 0x7f), (byte) spo2 };
	}

	private void feed(byte[] bytes) {
		unpack.getNewWork(bytes, bytes.length);
	}

	@Test
	public void decodesFieldsOfAValidPacket() {
		feed(packet(97, 200, 60, 5, 0, 0));
		// A valid packet triggers onDataFull alone, with no onNewData before it.
		assertEquals(List.of("full"), calls);
		assertEquals(97, unpack.getSpo2());
		assertEquals(200, unpack.getPulseRate());
		assertEquals(60, unpack.getPulseWave());
		assertEquals(2.7f, unpack.getPI(), 0f);
	}

	@Test
	public void piTableEndsAtIndexEight() {
		feed(packet(97, 70, 60, 8, 0, 0));
		assertEquals(20f, unpack.getPI(), 0f);
		feed(packet(97, 70, 60, 9, 0, 0));
		// An index past the PI table yields 0 rather than an error.
		assertEquals(0f, unpack.getPI(), 0f);
	}

	@Test
	public void syncBitsFrameThePacket() {
		byte[] noHead = packet(97, 70, 60, 1, 0, 0);
		// Clearing bit 7 of the first byte removes the packet's start marker.
		noHead[0] &= 0x7f;
		feed(noHead);
		byte[] bad = packet(97, 70, 60, 1, 0, 0);
		// A non-first byte with bit 7 set breaks the frame, so the packet is dropped.
		bad[2] |= (byte) 0x80;
		feed(bad);
		assertEquals(List.of(), calls);
	}

	@Test
	public void outOfRangeOrFlaggedPacketsAreOnlyNewData() {
		feed(packet(34, 70, 60, 1, 0, 0));
		feed(packet(97, 24, 60, 1, 0, 0));
		feed(packet(97, 70, 101, 1, 0, 0));
		feed(packet(97, 70, 60, 1, 0x10, 0));
		feed(packet(97, 70, 60, 1, 0, 0x20));
		feed(packet(97, 70, 60, 1, 0, 0x10));
		// Out-of-range SpO2, pulse rate or wave and the first two flag bits each give onNewData
		// only; the b3 flag 0x10 gives onProbeError instead.
		assertEquals(List.of("new", "new", "new", "new", "new", "probeError"), calls);
	}

	@Test
	public void packetSplitOverTwoReadsIsJoined() {
		byte[] p = packet(95, 80, 40, 3, 0, 0);
		// Only the given length counts, so the trailing 0x7f is ignored and the two bytes wait for
		// the rest of the packet.
		unpack.getNewWork(new byte[] { p[0], p[1], 0x7f }, 2);
		assertEquals(List.of(), calls);
		unpack.getNewWork(new byte[] { p[2], p[3], p[4] }, 3);
		assertEquals(List.of("full"), calls);
		assertEquals(95, unpack.getSpo2());
		assertEquals(0.7f, unpack.getPI(), 0f);
	}
}
