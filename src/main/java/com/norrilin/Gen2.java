package com.norrilin;

/**
 * EPC Gen2 protocol types.
 */
public class Gen2 {
	public enum MemBankE {
		RESERVED,
		EPC,
		TID,
		USER
	}

	/**
	 * Matches tags whose bank holds the filter data at the given bit address; inverted, it
	 * matches the others.
	 */
	public static class Gen2TagFilter extends TagFilter {
		int filterLength;
		byte[] filterData;
		MemBankE bank;
		int address;
		boolean invert;

		public Gen2TagFilter(int filterLength, byte[] filterData, MemBankE bank, int address, boolean invert) {
			this.filterLength = filterLength;
			this.filterData = filterData;
			this.bank = bank;
			this.address = address;
			this.invert = invert;
		}

		public MemBankE GetAttribe() {
			return bank;
		}

		public int Filteraddress() {
			return address;
		}

		public int Filterlength() {
			return filterLength;
		}

		public byte[] FilterData() {
			return filterData;
		}

		public boolean Invert() {
			return invert;
		}
	}
}
