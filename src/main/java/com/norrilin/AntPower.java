package com.norrilin;

/**
 * Antenna and its power Pair
 *
 */
public class AntPower {
	int antennaId;
	/**
	 * if readpower and writepower are the same, use here
	 */
	int readPower;
	/**
	 * use when readpower and writepower are not the same, if not set writepower,default writepower = readpower
	 */
	int writePower;

	public int Antid() {
		return antennaId;
	}

	public int Readpower() {
		return readPower;
	}

	public int Writepower() {
		return writePower;
	}

	/**
	 * Single-power form: write power is set equal to read power, so distinct values need the
	 * three-argument constructor.
	 */
	public AntPower(int ant, int pow) {
		this.antennaId = ant;
		this.readPower = pow;
		this.writePower = pow;
	}

	public AntPower(int ant, int rpower, int wpower) {
		this.antennaId = ant;
		this.readPower = rpower;
		this.writePower = wpower;
	}
}
