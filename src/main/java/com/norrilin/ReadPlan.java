package com.norrilin;

/**
 * A read plan; its weight is its share of the reading time beside other plans.
 */
public abstract class ReadPlan {
	int weight;

	public ReadPlan() {
		this(1);
	}

	public ReadPlan(int weight) {
		this.weight = weight;
	}
}
