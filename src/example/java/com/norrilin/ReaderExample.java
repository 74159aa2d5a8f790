/*
 * Exercises the reader SDK from a main method: it builds a custom password-change command with a
 * Gen2 tag filter and prints its bytes as hex, then combines two simple read plans. It registers a
 * data listener and a status listener, fires one event through each path, and prints an
 * operation-failed error's message.
 */
package com.norrilin;

/**
 * Example of the reader SDK: a Kunrui custom command, a multi read plan, reader events and a
 * reader error.
 */
public class ReaderExample {
	public static void main(String[] args) {
		// The parameter is an inner class, so it needs an enclosing Custom instance.
		Custom.KUNRUI_CustomParam param = new Custom().new KUNRUI_CustomParam();
		Gen2.Gen2TagFilter filter = new Gen2.Gen2TagFilter(16, new byte[] { 0x30, 0x00 }, Gen2.MemBankE.EPC, 32, false);
		param.Set_ChangeAreaPwd((short) 1000, new byte[] { 0, 0, 0, 0 }, (byte) 1, new byte[] { 0x12, 0x34, 0x56, 0x78 },
				new byte[] { 0x00, 0x01 }, filter);
		StringBuilder hex = new StringBuilder();
		// Each byte prints as two uppercase hex digits and a space; trim drops the final space.
		for (Byte b : param.ToCmdByteData())
			hex.append(String.format("%02X ", b));
		System.out.println("Change password command: " + hex.toString().trim());

		MultiReadPlan plan = new MultiReadPlan(new ReadPlan[] { new SimpleReadPlan(1), new SimpleReadPlan(3) });
		System.out.println("Read plans: " + plan.Length() + ", total weight: " + plan.totalWeight);

		EventSourceObject reader = new EventSourceObject();
		reader.addDataEventListener(new DataEventListener() {
			public void fireCusEvent(DataEvent event) {
				System.out.println("Data listener got an event from " + event.getSource());
			}
		});
		reader.addStatusEventListener(new StatusEventListener() {
			public void StatusCatch(Object source) {
				System.out.println("Status listener got " + source);
			}
		});
		DataEvent event = new DataEvent("antenna 1");
		reader.notifies(event);
		reader.notifies_status(event);

		OpFailedException error = new OpFailedException(ReaderException.ERROR.OPERATION_FAILED, 5, "tag not found");
		System.out.println(error.GetMessage());
	}
}
