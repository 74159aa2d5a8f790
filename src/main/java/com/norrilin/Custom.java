/*
 * Builds the byte payloads for vendor-specific tag commands, listing the command kinds in an enum
 * and giving abstract base types for their parameters and results. A KUNRUI_CustomParam is first
 * filled by one of its three Set_ methods, each of which records a changeMode. ToCmdByteData then
 * serializes, in this order: the timeout, a filter descriptor byte, the access password, the area,
 * the fields for that mode, and the filter's address, length and data.
 */
package com.norrilin;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom tag command
 * You can realize special commands by yourself, giving an
 *  Operator to the Reader will be good
 *
 */
public class Custom {
	/**
	 * Splits the int into four bytes with the most significant byte first, e.g. 0x12345678 becomes
	 * 0x12, 0x34, 0x56, 0x78; ToCmdByteData uses it for the filter address.
	 */
	private byte[] intToBytes(int value) {
		byte[] r = new byte[4];

		r[0] = (byte) ((value >> 24) & 0xFF);
		r[1] = (byte) ((value >> 16) & 0xFF);
		r[2] = (byte) ((value >> 8) & 0xFF);
		r[3] = (byte) (value & 0xFF);
		return r;
	}

	public enum CustomCmdType {
		NXP_SetReadProtect,
		NXP_ResetReadProtect,
		NXP_ChangeEAS,
		NXP_EASAlarm,
		NXP_Calibrate,
		ALIEN_Higgs2_PartialLoadImage,
		ALIEN_Higgs2_FullLoadImage,
		ALIEN_Higgs3_FastLoadImage,
		ALIEN_Higgs3_LoadImage,
		ALIEN_Higgs3_BlockReadLock,
		ALIEN_Higgs3_BlockPermaLock,
		IMPINJ_M4_Qt,
		KUNRUI_ChangeAreaPwd,
		KUNRUI_ChangeAreaLock,
		KUNRUI_ChangeAreaLockWithoutPwd
	}

	public abstract class CustomPara {

	}

	public abstract class CustomResult {

	}

	public class KUNRUI_CustomResult extends CustomResult {
		/** PC + EPCID */
		public byte[] epcid;
		/** PC length */
		public byte length;
		public byte[] pc;
	}

	public class KUNRUI_CustomParam extends CustomPara {
		/* below for KUNRUI */
		short timeout;
		TagFilter tagFilter;
		byte[] accessPwd;
		byte area;
		int changeMode;
		byte[] newAccessPwd;
		byte[] lockMask;
		short payloadLength;
		byte lockAction;

		/**
		 * access password
		 */
		public byte[] AP() {
			return this.accessPwd;
		}

		public byte Area() {
			return this.area;
		}

		public byte[] NewAPwd() {
			return this.newAccessPwd;
		}

		public short Payload() {
			return this.payloadLength;
		}

		/**
		 * Sets changeMode 1: the payload is later written as two bytes, and the lockAction array
		 * is stored as lockMask.
		 */
		public void Set_ChangeAreaLock(short timeout, byte[] accessPwd, byte area, short payload, byte[] lockAction,
				TagFilter tagFilter) {
			this.timeout = timeout;
			this.accessPwd = accessPwd;
			this.area = area;
			this.payloadLength = payload;
			this.lockMask = lockAction;
			this.tagFilter = tagFilter;
			this.changeMode = 1;
		}

		/**
		 * Sets changeMode 2, where only the single lockAction byte follows the area; newAccessPwd
		 * and lockMask are not written.
		 */
		public void Set_ChangeAreaLockwithoutPwd(short timeout, byte[] accessPwd, byte area, byte lockAction,
				TagFilter tagFilter) {
			this.timeout = timeout;
			this.accessPwd = accessPwd;
			this.area = area;
			this.lockAction = lockAction;
			this.tagFilter = tagFilter;
			this.changeMode = 2;

		}

		/**
		 * Sets changeMode 0, where the new password bytes and then the lockMask bytes follow the
		 * area.
		 */
		public void Set_ChangeAreaPwd(short timeout, byte[] accessPwd, byte area, byte[] newAccessPwd, byte[] lockAction,
				TagFilter tagFilter) {
			this.timeout = timeout;
			this.accessPwd = accessPwd;
			this.area = area;
			this.newAccessPwd = newAccessPwd;
			this.lockMask = lockAction;
			this.tagFilter = tagFilter;
			this.changeMode = 0;
		}

		public TagFilter Tagfilter() {
			return this.tagFilter;
		}

		public short Timeout() {
			return this.timeout;
		}

		/**
		 * One of the Set_ methods must run first, because accessPwd is read without a null check
		 * and changeMode picks the mode fields.
		 */
		public Byte[] ToCmdByteData() {
			byte change = 0;
			byte mem = 0;
			byte todo = 0;
			byte invert = 0;

			List<Byte> datalist = new ArrayList<Byte>();

			// Writes the timeout most significant byte first, e.g. 1000 (0x03E8) gives 0x03, 0xE8.
			datalist.add((byte) ((timeout & 0xff00) >> 8));
			datalist.add((byte) (timeout & 0xFF));

			// tagFilter must be null or a Gen2.Gen2TagFilter, otherwise the cast throws
			// ClassCastException.
			Gen2.Gen2TagFilter filter = (Gen2.Gen2TagFilter) tagFilter;

			if (filter != null) {
				Gen2.MemBankE membank = filter.GetAttribe();

				if (membank == Gen2.MemBankE.EPC)
					mem = 0x01;
				else if (membank == Gen2.MemBankE.RESERVED)
					mem = 0x00;
				else if (membank == Gen2.MemBankE.TID)
					mem = 0x02;
				else
					mem = 0x03; // user area

				// if is epc area filter
				if (mem == 0x01) {
					// epc start from 0x20
					if (filter.Filteraddress() == 32)
						todo = 0x01;
					else
						todo = 0x04;
				} else {
					// For non-EPC banks the bank code doubles as the filter type; an EPC filter at
					// bit address 32 gives 0x01, and any other EPC address gives 0x04.
					todo = mem;
				}

				// The invert flag is bit 0x08, e.g. an inverted TID filter gives 0x02 | 0x08 =
				// 0x0A.
				invert = (byte) (filter.Invert() ? 0x08 : 0);
				change = (byte) (todo | invert);
			}

			// Stays 0 when there is no filter, and no filter bytes follow the mode fields.
			datalist.add(change);

			for (int i = 0; i < accessPwd.length; i++) {
				datalist.add(accessPwd[i]);
			}

			datalist.add(area);

			if (changeMode == 0) {
				for (int i = 0; i < newAccessPwd.length; i++) {
					datalist.add(newAccessPwd[i]);
				}

				for (int i = 0; i < lockMask.length; i++) {
					datalist.add(lockMask[i]);
				}
			}
			else if (changeMode == 1) {
				datalist.add((byte) ((payloadLength & 0xff00) >> 8));
				datalist.add((byte) (payloadLength & 0xff));

				for (int i = 0; i < lockMask.length; i++) {
					datalist.add(lockMask[i]);
				}
			}
			else if (changeMode == 2) {
				datalist.add((byte) (lockAction & 0xff));
			}

			if (filter != null) {
				// The 4-byte address is skipped only for an EPC filter at address 32, the case
				// already encoded as type 0x01.
				if ((filter.GetAttribe() != Gen2.MemBankE.EPC) || (filter.Filteraddress() != 32)) {
					byte[] ptrAry = intToBytes(filter.Filteraddress());
					for (int i = 0; i < ptrAry.length; i++)
						datalist.add(ptrAry[i]);
				}

				// The length is cast to one byte, so values above 255 wrap.
				datalist.add((byte) filter.Filterlength());

				for (int i = 0; i < filter.FilterData().length; i++)
					datalist.add(filter.FilterData()[i]);
			}

			// Copies the list into a boxed Byte array rather than a byte[].
			Byte bd[] = new Byte[datalist.size()];
			datalist.toArray(bd);

			return bd;

		}

	}
}
