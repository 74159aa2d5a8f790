/*
 * Unit tests pin the reader SDK's byte encodings and small helpers. Password and lock change
 * commands are built, unboxed to plain arrays and compared byte for byte, with the tag filter's
 * flag byte and address checked per memory bank. Other tests cover listener delivery, exception
 * text, combined read plan weights and antenna power defaults.
 */
package com.norrilin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReaderSdkTest {
	static final byte[] PWD = { 1, 2, 3, 4 };

	/**
	 * Unboxes each element in order; a null element in the command data would throw a
	 * NullPointerException here.
	 */
	static byte[] bytes(Custom.KUNRUI_CustomParam param) {
		Byte[] data = param.ToCmdByteData();
		byte[] result = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			result[i] = data[i];
		return result;
	}

	static byte[] changePwd(TagFilter filter) {
		Custom.KUNRUI_CustomParam param = new Custom().new KUNRUI_CustomParam();
		// These fixed inputs give the 13-byte prefix the tests expect: area 0x0102 as two
		// big-endian bytes, the filter flag, PWD, 3, the four 9s, then 7.
		param.Set_ChangeAreaPwd((short) 0x0102, PWD, (byte) 3, new byte[] { 9, 9, 9, 9 }, new byte[] { 7 }, filter);
		return bytes(param);
	}

	/** The flag byte, then the filter fields after the 13 bytes of a password change. */
	static byte[] filterPart(Gen2.MemBankE bank, int address, boolean invert) {
		byte[] all = changePwd(new Gen2.Gen2TagFilter(16, new byte[] { 0x55, 0x66 }, bank, address, invert));
		byte[] part = Arrays.copyOfRange(all, 12, all.length);
		// Index 12 holds the trailing 7 of the change, so overwriting it with the flag from index
		// 2 puts the flag directly before the filter fields.
		part[0] = all[2];
		return part;
	}

	@Test
	public void changePasswordWithEpcFilterAtBit32() {
		byte[] data = changePwd(new Gen2.Gen2TagFilter(16, new byte[] { 0x55, 0x66 }, Gen2.MemBankE.EPC, 32, false));
		// With EPC at bit 32 the flag is 0x01 and no address bytes follow; the filter is its bit
		// length 16, then its two data bytes.
		assertArrayEquals(new byte[] { 0x01, 0x02, 0x01, 1, 2, 3, 4, 3, 9, 9, 9, 9, 7, 16, 0x55, 0x66 }, data);
	}

	@Test
	public void filterFlagAndAddressFollowTheBank() {
		assertArrayEquals(new byte[] { 0x01, 0x02, 0x00, 1, 2, 3, 4, 3, 9, 9, 9, 9, 7 }, changePwd(null));
		// Other positions write a four-byte big-endian address after the flag, e.g. 0x120 gives
		// 0,0,0x01,0x20; inverting adds 0x08 to the flag, so TID's 0x02 becomes 0x0A.
		assertArrayEquals(new byte[] { 0x04, 0, 0, 0x01, 0x20, 16, 0x55, 0x66 }, filterPart(Gen2.MemBankE.EPC, 0x120, false));
		assertArrayEquals(new byte[] { 0x02, 0, 0, 0, 0, 16, 0x55, 0x66 }, filterPart(Gen2.MemBankE.TID, 0, false));
		assertArrayEquals(new byte[] { 0x00, 0, 0, 0, 8, 16, 0x55, 0x66 }, filterPart(Gen2.MemBankE.RESERVED, 8, false));
		assertArrayEquals(new byte[] { 0x03, 0, 0, 0, 2, 16, 0x55, 0x66 }, filterPart(Gen2.MemBankE.USER, 2, false));
		assertArrayEquals(new byte[] { 0x09, 16, 0x55, 0x66 }, filterPart(Gen2.MemBankE.EPC, 32, true));
		assertArrayEquals(new byte[] { 0x0A, 0, 0, 0, 0, 16, 0x55, 0x66 }, filterPart(Gen2.MemBankE.TID, 0, true));
	}

	@Test
	public void lockModesWriteTheirOwnFields() {
		Custom.KUNRUI_CustomParam lock = new Custom().new KUNRUI_CustomParam();
		lock.Set_ChangeAreaLock((short) 5, PWD, (byte) 2, (short) 0x0304, new byte[] { 6, 7 }, null);
		// Area 5 gives 0,5, then the no-filter flag 0, PWD, 2, then 0x0304 as 3,4, then 6,7.
		assertArrayEquals(new byte[] { 0, 5, 0, 1, 2, 3, 4, 2, 3, 4, 6, 7 }, bytes(lock));

		Custom.KUNRUI_CustomParam withoutPwd = new Custom().new KUNRUI_CustomParam();
		withoutPwd.Set_ChangeAreaLockwithoutPwd((short) 5, PWD, (byte) 2, (byte) 0x7F, null);
		assertArrayEquals(new byte[] { 0, 5, 0, 1, 2, 3, 4, 2, 0x7F }, bytes(withoutPwd));
	}

	@Test
	public void listenersReceiveTheEventAndItsSource() {
		final List<Object> seen = new ArrayList<Object>();
		EventSourceObject reader = new EventSourceObject();
		DataEventListener data = new DataEventListener() {
			public void fireCusEvent(DataEvent event) {
				seen.add(event);
			}
		};
		reader.addDataEventListener(data);
		reader.addDataEventListener(data);
		reader.addStatusEventListener(new StatusEventListener() {
			public void StatusCatch(Object source) {
				seen.add(source);
			}
		});
		DataEvent event = new DataEvent("reader");
		reader.notifies(event);
		reader.notifies_status(event);
		// The data listener was added twice yet is called once, so the list holds just the event
		// and the status listener's source string.
		assertEquals(2, seen.size());
		assertSame(event, seen.get(0));
		assertEquals("reader", seen.get(1));
	}

	@Test
	public void errorMessagesJoinKindCodeAndInfo() {
		assertEquals("Describe:Operation failed ErrorCode:7 Info:no tag",
				new OpFailedException(ReaderException.ERROR.OPERATION_FAILED, 7, "no tag").GetMessage());
		assertEquals("Describe:Hardware alert ErrorCode:0 Info:too hot",
				new HardwareAlertException(ReaderException.ERROR.HARDWARE_ALERT, "too hot").GetMessage());
		// Without info the text after Info: is empty, and a HardwareAlertException built without a
		// code reports 0.
		assertEquals("Describe:Operation failed ErrorCode:3 Info:",
				new OpFailedException(ReaderException.ERROR.OPERATION_FAILED, 3).GetMessage());
	}

	@Test
	public void multiReadPlanSumsItsPlans() {
		SimpleReadPlan first = new SimpleReadPlan(1);
		MultiReadPlan plan = new MultiReadPlan(new ReadPlan[] { first, new SimpleReadPlan(3) }, 2);
		// totalWeight sums the sub-plans' weights, 1 + 3; weight is the constructor's own 2, and
		// indexes outside 0..1 give null.
		assertEquals(4, plan.totalWeight);
		assertEquals(2, plan.weight);
		assertEquals(2, plan.Length());
		assertSame(first, plan.getSRPlan(0));
		assertNull(plan.getSRPlan(2));
		assertNull(plan.getSRPlan(-1));
	}

	@Test
	public void writePowerDefaultsToReadPower() {
		AntPower same = new AntPower(1, 2000);
		// The two-argument form uses the read power as the write power.
		assertEquals(2000, same.Writepower());
		AntPower apart = new AntPower(2, 2000, 1500);
		assertEquals(2, apart.Antid());
		assertEquals(2000, apart.Readpower());
		assertEquals(1500, apart.Writepower());
	}
}
